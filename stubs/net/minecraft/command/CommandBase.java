// Stand-in for the Minecraft 1.12.2 API: a server command and the argument parsers it calls.
package net.minecraft.command;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase {
    public abstract String func_71517_b();

    public abstract String func_71518_a(ICommandSender sender);

    public abstract void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException;

    /**
     * Three coordinates from args[start..], each a number, or "~" or "~n" relative to the sender.
     * centerBlock only moves whole numbers to a block's middle, which flooring drops again.
     */
    public static BlockPos func_175757_a(ICommandSender sender, String[] args, int start, boolean centerBlock)
            throws CommandException {
        BlockPos origin = sender.getPosition();
        int[] base = {origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p()};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            String arg = args[start + i];
            boolean relative = arg.startsWith("~");
            String number = relative ? arg.substring(1) : arg;
            try {
                xyz[i] = (relative ? base[i] : 0) + (number.isEmpty() ? 0 : Double.parseDouble(number));
            } catch (NumberFormatException e) {
                throw new CommandException("Invalid coordinate: %s", arg);
            }
        }
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    public static boolean func_180527_d(String input) throws CommandException {
        if (input.equals("true") || input.equals("1")) return true;
        if (input.equals("false") || input.equals("0")) return false;
        throw new CommandException("Invalid boolean: %s", input);
    }

    public static Block func_147180_g(ICommandSender sender, String name) throws CommandException {
        Block block = Blocks.byName(name);
        if (block == null) {
            throw new CommandException("Unknown block: %s", name);
        }
        return block;
    }
}
