// Stand-in for the Minecraft 1.12.2 API: the server's world; no player is there to see
// particles, so it counts those spawned by type.
package net.minecraft.world;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.EnumParticleTypes;

public class WorldServer extends World {
    public final Map<EnumParticleTypes, Integer> particles = new EnumMap<>(EnumParticleTypes.class);

    public void func_180505_a(EnumParticleTypes type, boolean longDistance, double x, double y, double z,
                              int count, double dx, double dy, double dz, double speed, int... args) {
        particles.merge(type, count, Integer::sum);
    }
}
