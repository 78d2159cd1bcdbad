/*
 * Grows a six-fold symmetric snowflake by random-walk aggregation on a 2D integer lattice, then
 * shows it in the world as blocks or as repeated particles. The command parses its arguments and
 * starts a background thread that runs the walk. That thread never changes the world itself: it
 * pushes one task per new point onto the static TASK_QUEUE and ends each run with a
 * CompletionMarkerTask. SnowflakeHandler, on the event bus, drains the queue at the end of each
 * server tick and keeps growing particle runs visible. When a marker arrives it schedules timed
 * removal of blocks or timed re-spawning of particles. The handler's collections are static and
 * shared by every command run, so concurrent runs are kept apart only by their session UUID.
 */
package com.quavetia.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class CommandSnowflake extends CommandBase {
    /**
     * The six spoke directions, 60 degrees apart starting at the +x axis; processAttachment and
     * enforceAxisContinuity index them 0 to 5, and the per-axis radius array uses the same order.
     */
    private static final double[] AXIS_ANGLES = {0.0, Math.PI / 3, 2 * Math.PI / 3, Math.PI,
            4 * Math.PI / 3, 5 * Math.PI / 3};

    @Override
    public String func_71517_b() {
        return "snowflake";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/snowflake <x> <y> <z> <block_or_particle> [isParticle] [maxRadius] [numParticles] [pitch] [yaw] [particleSpacing] [persistent] [replaceAirOnly]";
    }

    /**
     * Parses everything on the calling thread, so every usage or parse error surfaces as a
     * CommandException before any work starts, then hands generation to a new thread and returns
     * at once.
     */
    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 4) {
            throw new WrongUsageException("commands.snowflake.usage");
        }

        BlockPos center = func_175757_a(sender, args, 0, false);
        World world = sender.func_130014_f_();
        String materialName = args[3];
        int argOffset = 4;

        boolean isParticle = false;
        // Only the argument right after the material may set isParticle, and only if it reads true
        // or false in any case; a number there leaves isParticle false and is read as maxRadius
        // below. So "/snowflake ~ ~ ~ stone false" sets isParticle, not persistent, and persistent
        // then needs a second boolean.
        if (args.length > argOffset && (args[argOffset].equalsIgnoreCase("true") || args[argOffset].equalsIgnoreCase("false"))) {
            isParticle = func_180527_d(args[argOffset]);
            argOffset++;
        }

        IBlockState blockState = null;
        EnumParticleTypes particleType = null;

        // A particle name is tried first with EnumParticleTypes.func_186831_a and, on null, as an
        // upper-cased enum constant name, so a lower-case constant name is also accepted; only the
        // second failure is reported.
        if (isParticle) {
            particleType = EnumParticleTypes.func_186831_a(materialName);
            if (particleType == null) {
                try {
                    particleType = EnumParticleTypes.valueOf(materialName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new CommandException("Invalid particle type: " + materialName);
                }
            }
        } else {
            Block block = func_147180_g(sender, materialName);
            blockState = block.func_176223_P();
        }

        int maxRadius = 30;
        int numParticles = 300;
        double pitch = 0;
        double yaw = 0;
        // Spacing scales lattice cells only in particle mode; queueVisualTask ignores it for
        // blocks, so a fifth number has no effect on a block flake.
        double particleSpacing = isParticle ? 0.25 : 1;
        boolean persistent = true;
        boolean replaceAirOnly = false;

        List<Double> numberArgs = new ArrayList<>();
        List<Boolean> booleanArgs = new ArrayList<>();

        // The remaining arguments are split by kind, so numbers and booleans may be interleaved:
        // numbers fill maxRadius, numParticles, pitch, yaw, spacing in that order, and booleans
        // fill persistent then replaceAirOnly. For example "20 false 100" gives maxRadius 20,
        // persistent false, numParticles 100. Surplus values of either kind are ignored, and any
        // other word aborts the command.
        for (int i = argOffset; i < args.length; i++) {
            String s = args[i].toLowerCase();
            if (s.equals("true") || s.equals("false")) {
                booleanArgs.add(Boolean.parseBoolean(s));
            } else {
                try {
                    numberArgs.add(Double.parseDouble(s));
                } catch (NumberFormatException e) {
                    throw new CommandException("Invalid parameter: " + args[i]);
                }
            }
        }

        int numIdx = 0;
        // The two counts are truncated toward zero by intValue, so 12.9 becomes 12; pitch, yaw and
        // spacing keep their fractions, and the angles are taken in degrees.
        if (numIdx < numberArgs.size()) maxRadius = numberArgs.get(numIdx++).intValue();
        if (numIdx < numberArgs.size()) numParticles = numberArgs.get(numIdx++).intValue();
        if (numIdx < numberArgs.size()) pitch = numberArgs.get(numIdx++);
        if (numIdx < numberArgs.size()) yaw = numberArgs.get(numIdx++);
        if (numIdx < numberArgs.size()) particleSpacing = numberArgs.get(numIdx++);

        int boolIdx = 0;
        if (boolIdx < booleanArgs.size()) persistent = booleanArgs.get(boolIdx++);
        if (boolIdx < booleanArgs.size()) replaceAirOnly = booleanArgs.get(boolIdx++);

        // Copies into effectively final locals, which the lambda below requires because the
        // originals are reassigned above.
        IBlockState finalBlockState = blockState;
        EnumParticleTypes finalParticleType = particleType;
        boolean finalIsParticle = isParticle;
        int finalMaxRadius = maxRadius;
        int finalNumParticles = numParticles;
        double finalPitch = pitch;
        double finalYaw = yaw;
        double finalSpacing = particleSpacing;
        boolean finalPersistent = persistent;
        boolean finalReplaceAir = replaceAirOnly;

        // The walk runs on its own thread so the command returns at once; the thread passes
        // results only through SnowflakeHandler's queues and ACTIVE_SESSIONS.
        new Thread(() -> {
            try {
                generate2DSnowflake(world, center, finalBlockState, finalParticleType,
                        finalIsParticle, finalMaxRadius, finalNumParticles,
                        finalPitch, finalYaw, finalSpacing,
                        finalPersistent, finalReplaceAir);
            } catch (Exception e) {
                // An exception stops the run before its marker is queued and is only printed;
                // tasks already queued still drain.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * An immutable lattice cell with value equality, so the sets of cells detect occupancy by
     * coordinates rather than by object identity.
     */
    private static class Point2D {
        final int x, y;
        Point2D(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Point2D point2D = (Point2D) o;
            return x == point2D.x && y == point2D.y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y);
        }
    }

    /**
     * Server-tick consumer for everything the generator threads produce; its collections are
     * static, so the one registered instance serves every run.
     */
    public static class SnowflakeHandler {
        /**
         * Filled by generator threads and drained on the tick thread, hence a concurrent queue; it
         * is FIFO, so each run's marker comes out after all of that run's point tasks.
         */
        private static final Queue<SnowflakeTask> TASK_QUEUE = new ConcurrentLinkedQueue<>();
        /**
         * Timed work lists, added to and iterated only on the tick thread; iteration happens
         * inside synchronized blocks, as a synchronizedList needs for iterating.
         */
        private static final List<RemovalTask> REMOVAL_TASKS = Collections.synchronizedList(new ArrayList<>());
        private static final List<ParticleTask> PARTICLE_TASKS = Collections.synchronizedList(new ArrayList<>());
        /**
         * Particle runs still being generated, keyed by session; the generator thread puts an
         * entry before queueing its first point, and the completion marker removes it.
         */
        public static final Map<UUID, GenerationSession> ACTIVE_SESSIONS = new ConcurrentHashMap<>();
        /**
         * Blocks that replaceAirOnly left in place, by session. Touched only from the server tick;
         * the marker takes its session's set out of the blocks to clear.
         */
        private static final Map<UUID, Set<BlockPos>> KEPT_BLOCKS = new HashMap<>();

        /**
         * Live state of one particle run: the points drained so far, shown again every tick until
         * its marker arrives.
         */
        public static class GenerationSession {
            final World world;
            final EnumParticleTypes particleType;
            final List<Vec3d> builtParticles = new ArrayList<>();

            GenerationSession(World world, EnumParticleTypes particleType) {
                this.world = world;
                this.particleType = particleType;
            }
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Runs once per tick, in the END phase only. The order matters: a marker drained by
            // processBlockTasks removes its session before processActiveSessions runs and adds its
            // ParticleTask before processParticleTasks, so the points move over to the timed task
            // within the same tick.
            if (event.phase == TickEvent.Phase.END) {
                processBlockTasks();
                processActiveSessions();
                processRemovalTasks();
                processParticleTasks();
            }
        }

        private void processBlockTasks() {
            // At most 20 units of work per tick, counting only placed blocks and recorded particle
            // points. Markers, invalid tasks and blocks kept by replaceAirOnly do not use up the
            // budget. A run of 600 placements takes 30 ticks.
            int processed = 0;
            final int maxPerTick = 20;

            while (!TASK_QUEUE.isEmpty() && processed < maxPerTick) {
                SnowflakeTask task = TASK_QUEUE.poll();
                if (task instanceof CompletionMarkerTask) {
                    handleCompletionMarker((CompletionMarkerTask) task);
                    continue;
                }

                // Tasks whose position fails isValid are dropped, not requeued.
                if (!task.isValid()) continue;

                if (task.isParticle) {
                    GenerationSession session = ACTIVE_SESSIONS.get(task.sessionId);
                    // A point that finds no session is not shown live, but it still reaches the
                    // marker through the vecPositions list.
                    if (session != null) {
                        session.builtParticles.add(task.vecPos);
                    }
                    processed++;
                } else {
                    // replaceAirOnly places only where the current block is Blocks.field_150350_a;
                    // any other block is left alone and remembered in KEPT_BLOCKS, so its
                    // session's removal will not clear it.
                    if (task.replaceAirOnly) {
                        IBlockState existing = task.world.func_180495_p(task.blockPos);
                        if (existing.func_177230_c() == Blocks.field_150350_a) {
                            task.world.func_175656_a(task.blockPos, task.blockState);
                            processed++;
                        } else {
                            KEPT_BLOCKS.computeIfAbsent(task.sessionId, id -> new HashSet<>()).add(task.blockPos);
                        }
                    } else {
                        task.world.func_175656_a(task.blockPos, task.blockState);
                        processed++;
                    }
                }
            }
        }

        private void processActiveSessions() {
            // Re-spawns every recorded point of every growing particle run each tick, so the flake
            // is seen building up; the work per tick grows with the number of points recorded.
            for (GenerationSession session : ACTIVE_SESSIONS.values()) {
                for (Vec3d pos : session.builtParticles) {
                    spawnTaskParticle(session.world, pos, session.particleType);
                }
            }
        }

        private void handleCompletionMarker(CompletionMarkerTask cmTask) {
            // Particle runs end by moving their full point list to a ParticleTask that lasts 1200
            // ticks when persistent and 20 otherwise. processParticleTasks counts down before
            // spawning, so these show for 1199 and 19 ticks.
            if (cmTask.isParticle) {
                ACTIVE_SESSIONS.remove(cmTask.sessionId);

                if (cmTask.persistent) {
                    PARTICLE_TASKS.add(new ParticleTask(
                            cmTask.world,
                            cmTask.vecPositions,
                            cmTask.particleType,
                            20 * 60
                    ));
                } else {
                    PARTICLE_TASKS.add(new ParticleTask(
                            cmTask.world,
                            cmTask.vecPositions,
                            cmTask.particleType,
                            20
                    ));
                }
            } else {
                // Persistent block snowflakes are never removed. Others are cleared after 200
                // ticks, all but the blocks that replaceAirOnly left in place.
                Set<BlockPos> kept = KEPT_BLOCKS.remove(cmTask.sessionId);
                // The KEPT_BLOCKS set is complete here because every point task of the run is
                // ahead of the marker in the FIFO queue. removeAll changes the generator's own
                // set, which that thread no longer uses once the marker is queued.
                if (kept != null) cmTask.blockPositions.removeAll(kept);
                if (!cmTask.persistent) {
                    REMOVAL_TASKS.add(new RemovalTask(
                            cmTask.world,
                            cmTask.blockPositions,
                            200
                    ));
                }
            }
        }

        private void processRemovalTasks() {
            synchronized (REMOVAL_TASKS) {
                Iterator<RemovalTask> it = REMOVAL_TASKS.iterator();
                while (it.hasNext()) {
                    RemovalTask rt = it.next();
                    // The count starts at 200 and is first decremented in the same tick the marker
                    // is handled, so the blocks are cleared 199 ticks after that tick.
                    rt.ticksRemaining--;

                    if (rt.ticksRemaining <= 0) {
                        // Every recorded position is reset to the default state of
                        // Blocks.field_150350_a, whatever it holds now. The world event and break
                        // particles are sent only when field_72995_K is false, using the state
                        // read before the reset.
                        for (BlockPos pos : rt.positions) {
                            IBlockState oldState = rt.world.func_180495_p(pos);
                            if (!rt.world.field_72995_K) {
                                rt.world.func_175718_b(2001, pos, Block.func_176210_f(oldState));
                                spawnBlockBreakParticles(rt.world, pos);
                            }
                            rt.world.func_175656_a(pos, Blocks.field_150350_a.func_176223_P());
                        }
                        it.remove();
                    }
                }
            }
        }

        private static void spawnBlockBreakParticles(World world, BlockPos pos) {
            // Returns before the cast to WorldServer when field_72995_K is true; the +0.5 on each
            // axis centres the particles in the block.
            if (world.field_72995_K) return;
            ((WorldServer)world).func_180505_a(
                    EnumParticleTypes.SNOW_SHOVEL,
                    true,
                    pos.func_177958_n() + 0.5,
                    pos.func_177956_o() + 0.5,
                    pos.func_177952_p() + 0.5,
                    5,
                    0, 0, 0,
                    0.05
            );
        }

        private static void spawnTaskParticle(World world, Vec3d pos, EnumParticleTypes type) {
            // Same guard as above; the point is used as is, with no +0.5, because queueVisualTask
            // already centres particle positions.
            if (world.field_72995_K) return;
            ((WorldServer)world).func_180505_a(
                    type,
                    true,
                    pos.field_72450_a,
                    pos.field_72448_b,
                    pos.field_72449_c,
                    1,
                    0, 0, 0,
                    0
            );
        }

        /**
         * Each timed particle list is re-spawned every tick until its count reaches zero, then
         * dropped; one particle is sent per point per tick.
         */
        private void processParticleTasks() {
            synchronized (PARTICLE_TASKS) {
                Iterator<ParticleTask> it = PARTICLE_TASKS.iterator();
                while (it.hasNext()) {
                    ParticleTask pt = it.next();
                    pt.ticksRemaining--;

                    if (pt.ticksRemaining > 0) {
                        pt.positions.forEach(pos ->
                                spawnTaskParticle(pt.world, pos, pt.particleType)
                        );
                    } else {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * One queued unit of generator output. A block task carries blockPos and blockState, a
     * particle task carries vecPos and particleType, and the other pair stays null.
     */
    private static class SnowflakeTask {
        final World world;
        final BlockPos blockPos;
        final Vec3d vecPos;
        final IBlockState blockState;
        final EnumParticleTypes particleType;
        final boolean isParticle;
        final boolean replaceAirOnly;
        final UUID sessionId;

        SnowflakeTask(World world, BlockPos blockPos, Vec3d vecPos, IBlockState blockState,
                      EnumParticleTypes particleType, boolean isParticle, boolean replaceAirOnly, UUID sessionId) {
            this.world = world;
            this.blockPos = blockPos;
            this.vecPos = vecPos;
            this.blockState = blockState;
            this.particleType = particleType;
            this.isParticle = isParticle;
            this.replaceAirOnly = replaceAirOnly;
            this.sessionId = sessionId;
        }

        /**
         * A null world makes the task invalid; otherwise the check asks the world's func_175667_e
         * about the block holding the point. It dereferences vecPos or blockPos, so a
         * CompletionMarkerTask, where both are null, must be intercepted before reaching it.
         */
        boolean isValid() {
            if (world == null) return false;
            BlockPos targetPos = isParticle ?
                    new BlockPos(vecPos.field_72450_a, vecPos.field_72448_b, vecPos.field_72449_c) :
                    blockPos;
            return world.func_175667_e(targetPos);
        }
    }

    /**
     * Ends one run. It subclasses SnowflakeTask only to travel in the same FIFO queue, and it
     * carries the run's whole block set or point list plus the persistent flag that point tasks
     * lack.
     */
    private static class CompletionMarkerTask extends SnowflakeTask {
        final Set<BlockPos> blockPositions;
        final List<Vec3d> vecPositions;
        final boolean persistent;

        CompletionMarkerTask(World world, Set<BlockPos> blocks, List<Vec3d> vecs,
                             boolean persistent, boolean replaceAirOnly, boolean isParticle,
                             EnumParticleTypes particleType, UUID sessionId) {
            super(world, null, null, null, particleType, isParticle, replaceAirOnly, sessionId);
            this.blockPositions = blocks;
            this.vecPositions = vecs;
            this.persistent = persistent;
        }
    }

    /**
     * Pending clearing of one block run; the constructor copies the positions into an unmodifiable
     * set, so later changes to the caller's set do not reach it.
     */
    private static class RemovalTask {
        final World world;
        final Set<BlockPos> positions;
        int ticksRemaining;

        RemovalTask(World world, Set<BlockPos> positions, int ticks) {
            this.world = world;
            this.positions = Collections.unmodifiableSet(new HashSet<>(positions));
            this.ticksRemaining = ticks;
        }
    }

    /**
     * Timed re-showing of one finished particle run; it keeps the generator's list itself, which
     * nothing changes after the marker is queued.
     */
    private static class ParticleTask {
        final World world;
        final List<Vec3d> positions;
        final EnumParticleTypes particleType;
        int ticksRemaining;

        ParticleTask(World world, List<Vec3d> positions, EnumParticleTypes type, int ticks) {
            this.world = world;
            this.positions = positions;
            this.particleType = type;
            this.ticksRemaining = ticks;
        }
    }

    /**
     * Grows the flake by random-walk aggregation, with one walker for each of numParticles. Each
     * walker starts on the circle of radius maxRadius and steps at random, restarting from the
     * circle if it strays beyond maxRadius + 5. On first touching an occupied cell it calls
     * processAttachment once. The walker is used up whether or not it attaches, so numParticles
     * bounds the attempts, not the cells. Each new lattice cell becomes one queued task, and the
     * marker is queued last.
     */
    private void generate2DSnowflake(World world, BlockPos center, IBlockState blockState,
                                     EnumParticleTypes particleType, boolean isParticle,
                                     int maxRadius, int numParticles,
                                     double pitch, double yaw, double spacing,
                                     boolean persistent, boolean replaceAirOnly) {
        // logicalOccupied holds lattice cells and decides growth; the visual collections hold what
        // was queued for the world, kept apart because block mode can round distinct cells onto
        // one block.
        Set<Point2D> logicalOccupied = new HashSet<>();
        Set<BlockPos> visualBlockOccupied = new HashSet<>();
        List<Vec3d> visualVecOccupied = new ArrayList<>();
        // Farthest attachment distance seen per axis, in AXIS_ANGLES order, all starting at zero.
        int[] maxRadiusAxis = new int[6];
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        UUID sessionId = UUID.randomUUID();

        // The session must exist before the first point is queued, so the handler can record
        // points as they drain.
        if (isParticle) {
            SnowflakeHandler.ACTIVE_SESSIONS.put(sessionId, new SnowflakeHandler.GenerationSession(world, particleType));
        }

        // The origin is the seed every walker grows toward, and it maps onto center itself.
        logicalOccupied.add(new Point2D(0, 0));
        queueVisualTask(world, center, new Point2D(0, 0), blockState, particleType,
                isParticle, replaceAirOnly, pitchRad, yawRad, spacing,
                visualBlockOccupied, visualVecOccupied, sessionId);

        for (int i = 0; i < numParticles; i++) {
            Point2D particlePos = spawnParticleAtEdge(maxRadius);
            boolean attached = false;

            while (!attached) {
                particlePos = performRandomWalk(world.field_73012_v, particlePos);

                if (isOutOfBounds(particlePos, maxRadius)) {
                    particlePos = spawnParticleAtEdge(maxRadius);
                }

                if (checkAttachmentConditions(particlePos, logicalOccupied)) {
                    processAttachment(world, center, particlePos, blockState, particleType, isParticle,
                            logicalOccupied, maxRadiusAxis, replaceAirOnly, pitchRad, yawRad, spacing,
                            visualBlockOccupied, visualVecOccupied, sessionId);
                    attached = true;
                }
            }
        }

        // Queued after every task of this run, so the handler polls it last.
        SnowflakeHandler.TASK_QUEUE.add(new CompletionMarkerTask(
                world, visualBlockOccupied, visualVecOccupied, persistent, replaceAirOnly,
                isParticle, particleType, sessionId
        ));
    }

    private void queueVisualTask(World world, BlockPos center, Point2D p, IBlockState blockState,
                                 EnumParticleTypes particleType, boolean isParticle, boolean replaceAirOnly,
                                 double pitchRad, double yawRad, double spacing,
                                 Set<BlockPos> visualBlockOccupied, List<Vec3d> visualVecOccupied,
                                 UUID sessionId) {
        // Converts a lattice cell to a world offset: the cell is scaled by spacing in particle
        // mode, tilted by pitch and turned by yaw. With pitch and yaw zero, dx = u, dy = 0 and dz
        // = v, so the flake lies flat. Pitch 90 with yaw 0 gives dx = u, dy = -v and dz = 0, a
        // vertical flake with lattice +y pointing down.
        double u = p.x * (isParticle ? spacing : 1);
        double v = p.y * (isParticle ? spacing : 1);

        double cosP = Math.cos(pitchRad);
        double sinP = Math.sin(pitchRad);
        double cosY = Math.cos(yawRad);
        double sinY = Math.sin(yawRad);

        double dx = u * cosY + v * cosP * sinY;
        double dy = -v * sinP;
        double dz = -u * sinY + v * cosP * cosY;

        // Example: cell (2, 3) at spacing 0.25 with no rotation gives u = 0.5 and v = 0.75, so the
        // point is the middle of the center block plus (0.5, 0, 0.75).
        if (isParticle) {
            Vec3d vecPos = new Vec3d(
                    center.func_177958_n() + 0.5 + dx,
                    center.func_177956_o() + 0.5 + dy,
                    center.func_177952_p() + 0.5 + dz
            );
            visualVecOccupied.add(vecPos);
            SnowflakeHandler.TASK_QUEUE.add(new SnowflakeTask(
                    world, null, vecPos, null, particleType, true, replaceAirOnly, sessionId
            ));
        } else {
            // Block offsets are rounded, so distinct cells can land on one block once rotated: at
            // yaw 45, cells (1, 0) and (2, 0) both round to offset (1, 0, -1). The add check below
            // queues each block only once.
            BlockPos blockPos = new BlockPos(
                    center.func_177958_n() + (int) Math.round(dx),
                    center.func_177956_o() + (int) Math.round(dy),
                    center.func_177952_p() + (int) Math.round(dz)
            );
            if (visualBlockOccupied.add(blockPos)) {
                SnowflakeHandler.TASK_QUEUE.add(new SnowflakeTask(
                        world, blockPos, null, blockState, null, false, replaceAirOnly, sessionId
                ));
            }
        }
    }

    /**
     * Uses Math.random, not the world's Random; truncation toward zero puts the start on or just
     * inside the circle. Radius 30 at 45 degrees gives 21.21 on both axes, so the start is (21,
     * 21), about 29.7 from the origin.
     */
    private Point2D spawnParticleAtEdge(int radius) {
        double angle = Math.random() * 2 * Math.PI;
        return new Point2D(
                (int) (radius * Math.cos(angle)),
                (int) (radius * Math.sin(angle))
        );
    }

    /**
     * Moves one cell along x or y, with each of the four directions equally likely; diagonal moves
     * never happen.
     */
    private Point2D performRandomWalk(Random rand, Point2D p) {
        switch (rand.nextInt(4)) {
            case 0: return new Point2D(p.x + 1, p.y);
            case 1: return new Point2D(p.x - 1, p.y);
            case 2: return new Point2D(p.x, p.y + 1);
            default: return new Point2D(p.x, p.y - 1);
        }
    }

    /**
     * Only the four edge neighbours count; a walker touching the aggregate only at a corner keeps
     * walking.
     */
    private boolean checkAttachmentConditions(Point2D p, Set<Point2D> logicalOccupied) {
        return logicalOccupied.contains(new Point2D(p.x + 1, p.y)) ||
                logicalOccupied.contains(new Point2D(p.x - 1, p.y)) ||
                logicalOccupied.contains(new Point2D(p.x, p.y + 1)) ||
                logicalOccupied.contains(new Point2D(p.x, p.y - 1));
    }

    private boolean isOutOfBounds(Point2D p, int maxRadius) {
        // Compared squared to avoid a root, with a margin of 5 cells beyond the spawn circle. For
        // maxRadius 30 the limit is 35 squared, 1225, so (30, 21) at 1341 is out and restarts.
        return p.x * p.x + p.y * p.y > (maxRadius + 5) * (maxRadius + 5);
    }

    private void processAttachment(World world, BlockPos center, Point2D pos, IBlockState blockState,
                                   EnumParticleTypes particleType, boolean isParticle,
                                   Set<Point2D> logicalOccupied, int[] maxRadiusAxis,
                                   boolean replaceAirOnly, double pitchRad, double yawRad, double spacing,
                                   Set<BlockPos> visualBlockOccupied, List<Vec3d> visualVecOccupied,
                                   UUID sessionId) {
        // Shifted into [-π/6, 11π/6), so that the plain difference from the nearest of
        // AXIS_ANGLES is the angle to it, also just below the +x axis.
        double theta = Math.atan2(pos.y, pos.x);
        if (theta < -Math.PI / 6) theta += 2 * Math.PI;

        // Example: a walker stopping at (10, 1) has theta about 0.0997, so the nearest axis is 0
        // and angleDiff is 0.0997.
        int axisIndex = findClosestAxis(theta);
        double angleDiff = Math.abs(theta - AXIS_ANGLES[axisIndex]);

        // A rejected walker is simply lost. An accepted one is stamped into all its symmetric
        // images, then its axis radius may grow and the spokes are refilled out to that radius.
        if (shouldAttach(world.field_73012_v, angleDiff)) {
            Set<Point2D> symmetricSet = generateSymmetricalPositions(pos);
            for (Point2D p : symmetricSet) {
                if (!logicalOccupied.contains(p)) {
                    logicalOccupied.add(p);
                    queueVisualTask(world, center, p, blockState, particleType, isParticle,
                            replaceAirOnly, pitchRad, yawRad, spacing,
                            visualBlockOccupied, visualVecOccupied, sessionId);
                }
            }
            updateAxisRadius(pos, axisIndex, maxRadiusAxis);
            enforceAxisContinuity(world, center, blockState, particleType, isParticle, axisIndex,
                    maxRadiusAxis[axisIndex], logicalOccupied, replaceAirOnly,
                    pitchRad, yawRad, spacing, visualBlockOccupied, visualVecOccupied, sessionId);
        }
    }

    /**
     * Linear scan with strict comparison, so a tie keeps the lower index; with theta already in
     * [-π/6, 11π/6), the winning axis is never more than π/6 away.
     */
    private int findClosestAxis(double theta) {
        int closest = 0;
        double minDiff = Double.MAX_VALUE;
        for (int i = 0; i < AXIS_ANGLES.length; i++) {
            double diff = Math.abs(theta - AXIS_ANGLES[i]);
            if (diff < minDiff) {
                minDiff = diff;
                closest = i;
            }
        }
        return closest;
    }

    private boolean shouldAttach(Random rand, double angleDiff) {
        // The chance falls linearly from 1 at an axis to the floor of 0.13 at about 0.342 rad off
        // it. Within π/50 of an axis it is tripled, and since the base there is at least 0.84,
        // such walkers always attach. Example: angleDiff 0.0997 gives 1 − 0.0997/0.3927 = 0.746,
        // while π/6 off, midway between axes, gives the floor of 0.13.
        double baseProb = Math.max(0.13, 1 - angleDiff / (Math.PI / 8));
        if (angleDiff < Math.PI / 50) baseProb *= 3.0;
        return rand.nextDouble() < baseProb;
    }

    private Set<Point2D> generateSymmetricalPositions(Point2D p) {
        Set<Point2D> positions = new HashSet<>(12);
        for (int k = 0; k < 6; k++) {
            double radian = Math.toRadians(60 * k);
            double cos = Math.cos(radian);
            double sin = Math.sin(radian);
            int x1 = (int) Math.round(p.x * cos - p.y * sin);
            int y1 = (int) Math.round(p.x * sin + p.y * cos);
            positions.add(new Point2D(x1, y1));
            int x2 = (int) Math.round(p.x * cos + p.y * sin);
            int y2 = (int) Math.round(p.x * sin - p.y * cos);
            positions.add(new Point2D(x2, y2));
        }
        return positions;
    }

    private void updateAxisRadius(Point2D p, int axis, int[] maxRadiusAxis) {
        // Truncated Euclidean distance of the walker's own cell, not of its images, and the stored
        // radius only grows; (10, 1) gives the root of 101, 10.05, so 10.
        int dist = (int) Math.sqrt(p.x * p.x + p.y * p.y);
        if (dist > maxRadiusAxis[axis]) {
            maxRadiusAxis[axis] = dist;
        }
    }

    private void enforceAxisContinuity(World world, BlockPos center, IBlockState blockState,
                                       EnumParticleTypes particleType, boolean isParticle,
                                       int axis, int currentRadius, Set<Point2D> logicalOccupied,
                                       boolean replaceAirOnly, double pitchRad, double yawRad, double spacing,
                                       Set<BlockPos> visualBlockOccupied, List<Vec3d> visualVecOccupied,
                                       UUID sessionId) {
        double angle = AXIS_ANGLES[axis];
        // Fills every lattice cell from the centre out to currentRadius along this one axis, and
        // the cell's symmetric images, so the spokes stay connected and the flake symmetric.
        for (int r = 0; r <= currentRadius; r++) {
            // Example: axis 1 at 60 degrees with r = 3 gives (1.5, 2.598), rounded to (2, 3). The
            // loop restarts at r = 0 after every accepted attachment, and logicalOccupied keeps
            // cells already filled from being queued again.
            Point2D cell = new Point2D(
                    (int) Math.round(r * Math.cos(angle)),
                    (int) Math.round(r * Math.sin(angle))
            );
            for (Point2D p : generateSymmetricalPositions(cell)) {
                if (!logicalOccupied.contains(p)) {
                    logicalOccupied.add(p);
                    queueVisualTask(world, center, p, blockState, particleType, isParticle,
                            replaceAirOnly, pitchRad, yawRad, spacing,
                            visualBlockOccupied, visualVecOccupied, sessionId);
                }
            }
        }
    }
}
