// Stand-in for the Minecraft 1.12.2 API: the error that the server shows after "Usage: ".
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String message, Object... args) {
        super(message, args);
    }
}
