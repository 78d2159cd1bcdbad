// Stand-in for the Minecraft 1.12.2 API: a command's error; the message may be a translation key.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] args;

    public CommandException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    public Object[] getErrorObjects() {
        return args;
    }
}
