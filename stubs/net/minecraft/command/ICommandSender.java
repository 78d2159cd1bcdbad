// Stand-in for the Minecraft 1.12.2 API: who runs a command, in which world and where.
package net.minecraft.command;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public interface ICommandSender {
    World func_130014_f_();

    /**
     * The sender's position, which "~" coordinates are relative to.
     */
    BlockPos getPosition();
}
