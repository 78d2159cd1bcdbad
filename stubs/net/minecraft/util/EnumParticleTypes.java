// Stand-in for the Minecraft 1.12.2 API: a handful of vanilla particle types and their names.
package net.minecraft.util;

public enum EnumParticleTypes {
    CLOUD("cloud"),
    FLAME("flame"),
    SNOW_SHOVEL("snowshovel"),
    FIREWORKS_SPARK("fireworksSpark"),
    END_ROD("endRod"),
    HEART("heart"),
    REDSTONE("reddust");

    public final String particleName;

    EnumParticleTypes(String particleName) {
        this.particleName = particleName;
    }

    /**
     * The type with this particle name, or null when there is none.
     */
    public static EnumParticleTypes func_186831_a(String name) {
        for (EnumParticleTypes type : values()) {
            if (type.particleName.equals(name)) return type;
        }
        return null;
    }
}
