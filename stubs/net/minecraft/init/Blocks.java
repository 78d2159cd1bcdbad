// Stand-in for the Minecraft 1.12.2 API: a small registry of vanilla blocks, found by name.
package net.minecraft.init;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;

public class Blocks {
    private static final Map<String, Block> REGISTRY = new HashMap<>();
    public static final Block field_150350_a = register("air");

    static {
        for (String name : new String[] {"stone", "grass", "dirt", "cobblestone", "sand", "glass", "wool",
                "snow", "ice", "packed_ice", "quartz_block", "glowstone", "sea_lantern"}) {
            register(name);
        }
    }

    private static Block register(String name) {
        Block block = new Block(REGISTRY.size(), "minecraft:" + name);
        REGISTRY.put(block.name, block);
        return block;
    }

    /**
     * The block named "stone" or "minecraft:stone", or null when there is none.
     */
    public static Block byName(String name) {
        return REGISTRY.get(name.contains(":") ? name : "minecraft:" + name);
    }
}
