// Stand-in for the Minecraft 1.12.2 API: a block with a registry name and one state, its default.
package net.minecraft.block;

import net.minecraft.block.state.IBlockState;

public class Block {
    public final int id;
    public final String name;
    private final IBlockState defaultState = () -> this;

    public Block(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public IBlockState func_176223_P() {
        return defaultState;
    }

    /**
     * The state id; each block has one state, so it is the block's id.
     */
    public static int func_176210_f(IBlockState state) {
        return state.func_177230_c().id;
    }
}
