// Stand-in for the Minecraft 1.12.2 dedicated server, doing the host's part and no more: it loads
// one mod and fires its server-start handler, then runs 20 ticks a second, each running the lines
// typed on the console since the last one and posting ServerTickEvent START and END.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The server is also the console, the sender of the typed commands, at 0 0 0 in its one world.
 */
public class MinecraftServer implements ICommandSender {
    public final WorldServer world = new WorldServer();
    public final Map<String, CommandBase> commands = new HashMap<>();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private final Properties lang = new Properties();
    private final PrintStream out;
    private boolean running = true;
    private int ticks;
    private int shownBlocksSet;
    private int shownWorldEvents;
    private Map<EnumParticleTypes, Integer> shownParticles = new EnumMap<>(EnumParticleTypes.class);

    /**
     * Loads the mod class, its translations, and calls its server-start handler.
     */
    public MinecraftServer(String modClass, PrintStream out) throws ReflectiveOperationException, IOException {
        this.out = out;
        Class<?> type = Class.forName(modClass);
        String modid = type.getAnnotation(Mod.class).modid();
        try (InputStream in = type.getResourceAsStream("/assets/" + modid + "/lang/en_us.lang")) {
            if (in != null) lang.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Object mod = type.getDeclaredConstructor().newInstance();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)
                    && method.getParameterTypes()[0] == FMLServerStartingEvent.class) {
                method.invoke(mod, new FMLServerStartingEvent(this));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(args[0], System.out);
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) server.type(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        console.setDaemon(true);
        console.start();
        System.out.println("Loaded " + args[0] + ". Type a command, or stop.");
        long next = System.nanoTime();
        while (server.tick()) {
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000);
        }
    }

    /**
     * Queues a console line; the next tick runs it.
     */
    public void type(String line) {
        typed.add(line);
    }

    /**
     * Runs one tick, and returns false once the server has stopped.
     */
    public boolean tick() throws IOException {
        for (String line; running && (line = typed.poll()) != null; ) run(line.trim());
        if (!running) return false;
        // No world or entity updates between START and END, unlike the real server, which ticks
        // its worlds between the two events.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        // Every 20 ticks a summary line in brackets is printed; the real server prints no such
        // line.
        if (++ticks % 20 == 0) report();
        return true;
    }

    private void run(String line) throws IOException {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split("\\s+");
        if (words[0].isEmpty()) return;
        if (words[0].equals("stop")) {
            save();
            running = false;
            return;
        }
        CommandBase command = commands.get(words[0]);
        if (command == null) {
            // Prints a bare "Unknown command", shorter than the real server's message, which also
            // suggests /help.
            out.println("Unknown command");
            return;
        }
        try {
            command.func_184881_a(this, this, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            String text = lang.getProperty(e.getMessage(), e.getMessage());
            Object[] args = e.getErrorObjects();
            out.println((e instanceof WrongUsageException ? "Usage: " : "")
                    + (args.length > 0 ? String.format(text, args) : text));
        }
    }

    /**
     * Prints what changed in the last second, if anything did.
     */
    private void report() {
        StringBuilder particles = new StringBuilder();
        world.particles.forEach((type, count) -> {
            int spawned = count - shownParticles.getOrDefault(type, 0);
            if (spawned > 0) particles.append(' ').append(type.particleName).append('=').append(spawned);
        });
        if (world.blocksSet > shownBlocksSet || world.worldEvents > shownWorldEvents || particles.length() > 0) {
            out.printf("[%ds] blocks set: %d, world events: %d, particles:%s, non-air blocks: %d%n", ticks / 20,
                    world.blocksSet - shownBlocksSet, world.worldEvents - shownWorldEvents,
                    particles.length() > 0 ? particles : " none", world.blocks.size());
        }
        shownBlocksSet = world.blocksSet;
        shownWorldEvents = world.worldEvents;
        shownParticles = new EnumMap<>(world.particles);
    }

    private void save() throws IOException {
        // Writes one "x y z name" line per non-air block to world.txt in the working directory,
        // unlike the real server, which saves its worlds as region files.
        try (PrintWriter file = new PrintWriter("world.txt", "UTF-8")) {
            world.blocks.forEach((pos, state) -> file.println(pos + " " + state.func_177230_c().name));
        }
        out.println("Saved " + world.blocks.size() + " blocks to world.txt. Stopping.");
    }

    @Override
    public World func_130014_f_() {
        return world;
    }

    @Override
    public BlockPos getPosition() {
        return new BlockPos(0, 0, 0);
    }
}
