// Stand-in for the Minecraft 1.12.2 API: a world that keeps its blocks (unset cells are air) and
// counts the blocks set and world events played, for the stand-in server to report.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;

public class World {
    public Random field_73012_v = new Random();
    public boolean field_72995_K;
    /**
     * The non-air blocks.
     */
    public final Map<BlockPos, IBlockState> blocks = new HashMap<>();
    public int blocksSet;
    public int worldEvents;

    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = blocks.get(pos);
        return state != null ? state : Blocks.field_150350_a.func_176223_P();
    }

    public boolean func_175656_a(BlockPos pos, IBlockState state) {
        if (!func_175667_e(pos)) return false;
        if (state.func_177230_c() == Blocks.field_150350_a) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        blocksSet++;
        return true;
    }

    /**
     * Plays a world event, such as 2001, a block breaking; nobody here sees it, so it is counted.
     */
    public void func_175718_b(int type, BlockPos pos, int data) {
        worldEvents++;
    }

    /**
     * Every column is loaded, from height 0 to 255.
     */
    public boolean func_175667_e(BlockPos pos) {
        return pos.func_177956_o() >= 0 && pos.func_177956_o() < 256;
    }
}
