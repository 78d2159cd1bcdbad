package com.quavetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.quavetia.command.CommandSnowflake;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the mod in one stand-in server, started as its main starts it; the mod's queues and the
 * event bus are static, so every test shares it.
 */
public class SnowflakeModTest {
    /**
     * Collects everything the server prints; the PrintStream flushes on each line, so a test can
     * read it right after a tick, and tests that compare it reset it first.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static MinecraftServer server;
    private static WorldServer world;

    @BeforeClass
    public static void start() throws Exception {
        server = new MinecraftServer("com.quavetia.SnowflakeMod", new PrintStream(OUTPUT, true));
        world = server.world;
    }

    @Before
    public void clearWorld() {
        // Only the blocks are cleared; blocksSet, worldEvents and the particle counts keep growing
        // across tests, which is why tests measure differences.
        world.blocks.clear();
    }

    /**
     * Types the commands, waits for their generator threads, then ticks until everything they
     * queued is handled: a tick places fewer than 20 blocks only once the queue is empty. Returns
     * the blocks set in each tick.
     */
    private static List<Integer> build(String... commands) throws Exception {
        // Snapshot of the live threads before typing, so any thread present after the first tick
        // that is not in it was started by the commands.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (String command : commands) server.type(command);
        int set = world.blocksSet;
        // Typed lines only run inside a tick, so the generator threads exist only after this first
        // tick.
        server.tick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new non-daemon threads are waited for, each for at most 10 seconds.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
                assertFalse("the generator is still running", thread.isAlive());
            }
        }
        List<Integer> perTick = new ArrayList<>();
        // The first entry is what the tick that ran the commands placed.
        perTick.add(world.blocksSet - set);
        // Keeps ticking while a tick placed exactly 20 blocks (the per-tick budget, so more may be
        // queued) or a session is still active. For example, with 47 blocks queued the ticks place
        // 20, 20, 7, and the loop stops after the 7 if no session remains.
        do {
            set = world.blocksSet;
            server.tick();
            perTick.add(world.blocksSet - set);
        } while ((world.blocksSet - set == 20 || !CommandSnowflake.SnowflakeHandler.ACTIVE_SESSIONS.isEmpty())
                && perTick.size() < 5000);
        // Reaching 5000 entries means the cap ended the loop, not the build.
        assertTrue("not built in 5000 ticks", perTick.size() < 5000);
        return perTick;
    }

    private static void tick(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    private static int particles(EnumParticleTypes type) {
        // Totals per type over every spawn since the server started; a type never spawned counts
        // 0.
        return world.particles.getOrDefault(type, 0);
    }

    private static String name(int x, int y, int z) {
        // An unset position reads as air, so this gives "minecraft:air" there.
        return world.func_180495_p(new BlockPos(x, y, z)).func_177230_c().name;
    }

    @Test
    public void startRegistersTheCommandAndItsTickHandler() throws Exception {
        // "~ ~ ~" is relative to the server's own position 0 0 0, so the flake lies at height 0;
        // the server strips the leading slash.
        build("/snowflake ~ ~ ~ stone 4 10");
        assertEquals("minecraft:stone", name(0, 0, 0));
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177956_o() == 0));
    }

    @Test
    public void blockFlakeIsBuiltTwentyBlocksATickAndKept() throws Exception {
        List<Integer> perTick = build("snowflake 0 64 0 minecraft:packed_ice 12 60");
        int blocks = world.blocks.size();
        // No tick exceeds the budget of 20, and at least one reaches it.
        assertEquals(20, (int) perTick.stream().max(Integer::compare).get());
        assertTrue(blocks > 40);
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177956_o() == 64));
        assertEquals("minecraft:packed_ice", name(0, 64, 0));
        // Four hundred more ticks remove nothing, so a flake given no boolean stays.
        tick(400);
        assertEquals(blocks, world.blocks.size());
    }

    @Test
    public void temporaryFlakeIsClearedAfter200TicksWithBreakEffects() throws Exception {
        build("snowflake 0 64 0 stone false 8 30 false");
        int blocks = world.blocks.size();
        int events = world.worldEvents;
        // Baselines, since events and particles from earlier tests are still counted.
        int shovel = particles(EnumParticleTypes.SNOW_SHOVEL);
        // The completion marker is handled in the last tick of build; its countdown starts there.
        tick(198);
        assertEquals(blocks, world.blocks.size());
        tick(1);
        assertEquals(0, world.blocks.size());
        // Clearing plays one world event and spawns five snow-shovel particles per block: 30
        // blocks give 30 events and 150 particles.
        assertEquals(blocks, world.worldEvents - events);
        assertEquals(5 * blocks, particles(EnumParticleTypes.SNOW_SHOVEL) - shovel);
    }

    @Test
    public void airOnlyLeavesTheBlocksAlreadyThere() throws Exception {
        IBlockState glass = Blocks.byName("glass").func_176223_P();
        // Pre-placed glass along x 0..4 at height 64, for the air-only flake to meet.
        for (int x = 0; x <= 4; x++) world.func_175656_a(new BlockPos(x, 64, 0), glass);
        build("snowflake 0 64 0 stone false 12 60 true true");
        for (int x = 0; x <= 4; x++) assertEquals("minecraft:glass", name(x, 64, 0));
        assertEquals("minecraft:stone", name(-1, 64, 0));
        // A plain flake built on top replaces the existing block at the centre.
        build("snowflake 0 64 0 stone 12 60");
        assertEquals("minecraft:stone", name(0, 64, 0));
        // A temporary air-only flake clears only the blocks that it placed.
        int blocks = world.blocks.size();
        build("snowflake 0 64 0 glass false 14 80 false true");
        tick(200);
        // The count is unchanged after 200 ticks, so the glass flake added blocks only in air
        // cells and removed only those.
        assertEquals(blocks, world.blocks.size());
        assertEquals("minecraft:stone", name(0, 64, 0));
    }

    @Test
    public void particleFlakeIsDrawnWhileItGrowsThenForItsTime() throws Exception {
        // Baseline, because spark particles from earlier tests still count.
        int start = particles(EnumParticleTypes.FIREWORKS_SPARK);
        build("snowflake 0 64 0 fireworksSpark true 10 40 false");
        int built = particles(EnumParticleTypes.FIREWORKS_SPARK);
        tick(1);
        // One tick after build draws the finished flake once, giving the particles in one full
        // draw.
        int points = particles(EnumParticleTypes.FIREWORKS_SPARK) - built;
        assertTrue(points > 20);
        // Redrawn every tick while it grows, so more than once each.
        assertTrue(built - start > 2 * points);
        tick(17);
        // Eighteen ticks after build it has been drawn 18 times, and the next 5 ticks add nothing,
        // so drawing has stopped.
        assertEquals(built + 18 * points, particles(EnumParticleTypes.FIREWORKS_SPARK));
        tick(5);
        assertEquals(built + 18 * points, particles(EnumParticleTypes.FIREWORKS_SPARK));

        // The enum spelling END_ROD is accepted, though the particle name is "endRod".
        build("snowflake 0 64 0 END_ROD true 6 20");
        // With no time given, a draw still happens in the 1198th tick after build and none in the
        // 5 after it.
        tick(1197);
        int drawn = particles(EnumParticleTypes.END_ROD);
        tick(1);
        assertTrue(particles(EnumParticleTypes.END_ROD) > drawn);
        drawn = particles(EnumParticleTypes.END_ROD);
        tick(5);
        assertEquals(drawn, particles(EnumParticleTypes.END_ROD));
    }

    @Test
    public void pitchStandsTheFlakeUpAndYawTurnsIt() throws Exception {
        build("snowflake 0 64 0 stone 6 20 90");
        // Pitch 90 puts every block in the plane z = 0, with some above the start height.
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177952_p() == 0));
        assertTrue(world.blocks.keySet().stream().anyMatch(pos -> pos.func_177956_o() > 64));
        world.blocks.clear();
        build("snowflake 0 64 0 stone 6 20 90 90");
        // Adding yaw 90 turns that upright flake into the plane x = 0.
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177958_n() == 0));
        assertTrue(world.blocks.keySet().stream().anyMatch(pos -> pos.func_177952_p() > 0));
    }

    @Test
    public void usageAndInputErrorsArePrintedAndTheServerGoesOn() throws Exception {
        OUTPUT.reset();
        for (String line : new String[] {"snowflake 0 64 0", "snowflake 0 64 0 noSuchParticle true",
                "snowflake 0 64 0 stone 5 big", "snowflake 0 64 0 noSuchBlock", "snowflake 0 x 0 stone"}) {
            server.type(line);
        }
        // All five lines run in this one tick; each error is printed, and the next line still
        // runs.
        tick(1);
        // Lines in brackets are the server's report of what changed.
        assertEquals(Arrays.asList("Usage: " + new CommandSnowflake().func_71518_a(server),
                "Invalid particle type: noSuchParticle", "Invalid parameter: big", "Unknown block: noSuchBlock",
                "Invalid coordinate: x"), Arrays.stream(OUTPUT.toString().split("\\R"))
                .filter(line -> !line.startsWith("[")).collect(Collectors.toList()));
        // A valid command after the errors still builds.
        build("snowflake 0 64 0 stone 4 10");
        assertEquals("minecraft:stone", name(0, 64, 0));
    }

    @Test
    public void argumentsAreSortedByKindAndOnlyTheFirstBooleanIsParticle() throws Exception {
        OUTPUT.reset();
        // A boolean straight after the name makes that name a particle, so "stone" is looked up as
        // a particle type.
        server.type("snowflake 0 64 0 stone true");
        tick(1);
        assertTrue(OUTPUT.toString().contains("Invalid particle type: stone"));
        // The third number is pitch and the first boolean persistent, with a boolean between numbers.
        build("snowflake 0 64 0 stone 5 false 8 90");
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177952_p() == 0));
        // Gone after 199 more ticks, as the first boolean was false.
        tick(199);
        assertEquals(0, world.blocks.size());
    }

    @Test
    public void cellsOutsideTheWorldAreSkippedWithoutUsingTheBudget() throws Exception {
        // Pitch 90 started at height 2 stands the flake up, so its lower part reaches below 0,
        // outside the world.
        build("snowflake 0 2 0 stone 10 40 90");
        assertTrue(world.blocks.keySet().stream().allMatch(pos -> pos.func_177956_o() >= 0));
        assertTrue(world.blocks.keySet().stream().anyMatch(pos -> pos.func_177956_o() == 0));
        // Skipped cells use none of a tick's 20, so build has placed every block.
        int set = world.blocksSet;
        tick(20);
        // Twenty further ticks set nothing, so the queue was already empty when build returned.
        assertEquals(set, world.blocksSet);
    }

    /**
     * Over 20 flakes, but for rare rounding ties every cell has its point mirror, and the six
     * spokes differ by under three cells on average (before the spokes' images were filled: 95%
     * and six cells).
     */
    @Test
    public void flakeIsSixFoldSymmetric() throws Exception {
        // Summed over all 20 runs.
        int cells = 0, mirrored = 0, spokeDifferences = 0;
        for (int run = 0; run < 20; run++) {
            world.blocks.clear();
            build("snowflake 0 64 0 stone 15 30");
            for (BlockPos pos : world.blocks.keySet()) {
                cells++;
                // The point mirror through the centre is (-x, -z).
                if (world.blocks.containsKey(new BlockPos(-pos.func_177958_n(), 64, -pos.func_177952_p()))) mirrored++;
            }
            int shortest = Integer.MAX_VALUE, longest = 0;
            for (int k = 0; k < 6; k++) {
                // Spokes lie at multiples of 60 degrees. r counts consecutive filled cells along
                // the ray, each rounded to the nearest cell. At 60 degrees, step 2 checks (1, 2),
                // since 2·cos 60° = 1 and 2·sin 60° ≈ 1.73 rounds to 2.
                double angle = k * Math.PI / 3;
                int r = 0;
                while (world.blocks.containsKey(new BlockPos((int) Math.round((r + 1) * Math.cos(angle)), 64,
                        (int) Math.round((r + 1) * Math.sin(angle))))) r++;
                shortest = Math.min(shortest, r);
                longest = Math.max(longest, r);
            }
            // The cap of 60 over 20 runs is the average of under three cells per run.
            spokeDifferences += longest - shortest;
        }
        assertTrue(mirrored + " of " + cells + " mirrored", mirrored >= 0.99 * cells);
        assertTrue("spokes differ by " + spokeDifferences + " in all", spokeDifferences < 60);
    }

    /**
     * A walker just below the +x axis is as close to an axis as one just above it, so with a draw
     * of 0.5 both attach.
     */
    @Test
    public void walkersJustBelowTheXAxisAttachAsThoseAbove() throws Exception {
        World still = new World();
        // Every nextDouble returns 0.5, so the attachment draw is the same for both walkers.
        still.field_73012_v = new Random() {
            @Override
            public double nextDouble() {
                return 0.5;
            }
        };
        // The point type is a private nested class, so it is built by reflection.
        Constructor<?> point = Class.forName("com.quavetia.command.CommandSnowflake$Point2D")
                .getDeclaredConstructor(int.class, int.class);
        point.setAccessible(true);
        Method attach = null;
        for (Method method : CommandSnowflake.class.getDeclaredMethods()) {
            // Matched by name alone; if several methods share it, the last one found is used.
            if (method.getName().equals("processAttachment")) attach = method;
        }
        attach.setAccessible(true);
        for (int y : new int[] {1, -1}) {
            Set<Object> occupied = new HashSet<>();
            // Walkers at (20, 1) and (20, -1) are tried in turn; an attachment shows as a cell
            // added to the occupied set.
            attach.invoke(new CommandSnowflake(), still, new BlockPos(0, 300, 0), point.newInstance(20, y),
                    Blocks.field_150350_a.func_176223_P(), null, false, occupied, new int[6], false, 0.0, 0.0, 1.0,
                    new HashSet<BlockPos>(), new ArrayList<>(), UUID.randomUUID());
            assertFalse("walker at 20 " + y, occupied.isEmpty());
        }
    }
}
