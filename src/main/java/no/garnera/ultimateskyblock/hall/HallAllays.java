/*
 * Keeps one bound allay per mended Hall room and steers it to carry matching items into the Hall
 * chest. register wires server events. Mending and dawn queue releases, which spawn allays one
 * room per queued job. A tick handler runs sweep once every 20 ticks, and entity loading catches
 * items thrown by Hall allays or lying in the Hall. The room-to-UUID map lives in the HallState
 * run data, where DEAD marks a room whose allay died. Static in-memory tracking (PENDING,
 * LAST_WALK, the geometry cache, the release flag) is cleared on server start and stop.
 * depositTarget and correctWanted are hooks for the allay AI, and depositTarget answers only while
 * a sweep ran within SWEEP_LIVE ticks.
 */
package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.allay.AllayAi;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The Hall Allays: one bound allay per mended room, kept near its ledger,
 *  that carries matching items into the Hall chest. This class owns the room
 *  attachment, the periodic sweep (leash, dance, gift detection, fetch
 *  targeting) and the catching of items thrown by Hall allays. */
public final class HallAllays {

    /**
     * Persistent string attachment holding the allay's room id; its mere presence is what isHall
     * tests.
     */
    static final AttachmentType<String> ROOM = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hall_allay"),
            builder -> builder.persistent(Codec.STRING));

    /**
     * Stored in the run's allay map in place of a UUID once a room's allay died. Every reader
     * checks for it before UUID.fromString, which would reject it, and releaseRooms uses it to
     * tell a return from a first binding.
     */
    static final String DEAD = "dead";

    /**
     * The tick handler fires when tickCount % 20 == 7, so on ticks 7, 27, 47 and so on.
     */
    private static final int SWEEP_TICKS = 20;
    /**
     * Radius in blocks around the hopper centre; catchThrown compares squared distances against
     * 4.0.
     */
    private static final double CATCH = 2.0;
    // Edge detection on "holds anything", keyed by allay UUID: a gift is the
    // moment an allay goes from empty-handed to holding.
    private static final Map<UUID, Boolean> HELD = new HashMap<>();

    /** Items waiting to be stored in the Hall chest by the sweep. */
    private static final List<ItemEntity> PENDING = new ArrayList<>();
    /**
     * depositTarget reports nothing once more than 60 ticks, three sweep periods, have passed
     * since the last sweep.
     */
    private static final int SWEEP_LIVE = 60;

    /** Geometry derived from the state data, cached until the site, facing
     *  or reach changes. */
    private record Geo(VisitorsData.PosRef site, int facing, int reach,
                       AABB box, AABB items, BlockPos chest, BlockPos hopper,
                       Map<String, BlockPos> homes) {

    }

    /**
     * Single cached geometry, rebuilt by geo() when site, facing or configured reach differ, and
     * nulled by reset.
     */
    private static Geo geo;

    private HallAllays() {}

    /**
     * Registers every listener; meant to be called once during mod setup.
     */
    public static void register() {
        HallRepair.onMended(HallAllays::queueMended);
        HallRepair.onDawn(HallAllays::queueRelease);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // Only deaths of allays carrying the ROOM attachment reach died.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof Allay allay && allay.level() instanceof ServerLevel level
                    && isHall(allay)) {
                died(level.getServer(), allay);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (SkyblockState.isSkyblock(server) && SkyblockConfig.get().allaysEnabled) {
                // Deferred, so the startup release does not land on the first tick.
                WorkQueue.submitLater(server, HallAllays.class, 3000, 200, () -> startup(server));
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The offset 7 spreads the sweep away from tick 0, and the sweep is skipped entirely
            // while no room has a recorded allay.
            if (server.getTickCount() % SWEEP_TICKS == 7
                    && SkyblockState.isSkyblock(server)
                    && !HallState.peek(server).data().run().allays().isEmpty()) {
                // Runs under the "allays" feature guard and is timed as allays.tick.
                Features.guard("allays", () -> {
                    try (Perf.Timer ignored = Perf.time("allays.tick")) {
                        sweep(server);
                    }
                });
            }
        });
        // Items thrown by a Hall allay are stored right away; other items in
        // the Hall with unlimited lifetime are queued for the sweep.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A thrown item is both queued and handed to caughtAtOnce; if that stores it fully,
            // the discarded entity is dropped from PENDING by catchThrown's alive check.
            if (entity instanceof ItemEntity item) {
                if (item.getOwner() instanceof Allay thrower && isHall(thrower)) {
                    // PENDING is capped at 256 entries; beyond that a thrown item is only handled
                    // by caughtAtOnce.
                    if (PENDING.size() < 256) PENDING.add(item);
                    // Run on the server thread after the entity has been added.
                    level.getServer().execute(() -> caughtAtOnce(level.getServer(), item));
                    return;
                }
                // An age below UNLIMITED_AGE picks items that were given unlimited lifetime, so
                // leftovers in the Hall box are queued again when they load.
                if (item.getAge() < UNLIMITED_AGE && PENDING.size() < 256 && inHall(level.getServer(), item)) {
                    PENDING.add(item);
                }
            }
        });
    }

    public static boolean isHall(Allay allay) {
        return allay.getAttached(ROOM) != null;
    }

    public static String room(Allay allay) {
        return allay.getAttached(ROOM);
    }

    /**
     * Drops the gift tracking entry and marks the room DEAD only if the room is still recorded, so
     * a stray Hall allay cannot add a room to the map.
     */
    private static void died(MinecraftServer server, Allay allay) {
        String room = room(allay);
        HELD.remove(allay.getUUID());
        if (HallState.peek(server).data().run().allays().containsKey(room)) {
            setRoom(server, room, DEAD);
        }
    }

    /**
     * Copies the run's allay map, sets one entry and writes it back through HallState.update.
     */
    private static void setRoom(MinecraftServer server, String room, String value) {
        HallState.get(server).update(d -> d.withRun(run -> {
            Map<String, String> next = new HashMap<>(run.allays());
            next.put(room, value);
            return run.withAllays(next);
        }));
    }

    /** Makes the last sweep look stale, so depositTarget reports nothing
     *  until the next sweep. */
    public static void staleSweepForTest() {
        lastSweep = -1_000_000L;
    }

    /** Releases every room that is owed an allay, at once. */
    public static int release(MinecraftServer server) {
        // Integer.MAX_VALUE lifts the cap; returns how many allays were spawned.
        return releaseRooms(server, Integer.MAX_VALUE);
    }

    /** Spawns up to {@code max} allays for mended rooms without a living one. */
    private static int releaseRooms(MinecraftServer server, int max) {
        // Nothing is released while allays or the Hall are disabled, the Hall is not placed, or
        // the data reports newer().
        HallStateData data = HallState.peek(server).data();
        if (!SkyblockConfig.get().allaysEnabled || !SkyblockConfig.get().hallEnabled
                || !data.placed() || data.newer()) {
            return 0;
        }
        ServerLevel level = server.overworld();
        int released = 0;
        // AllayRules.release gets the mended rooms and the living map and yields the rooms still
        // owed an allay.
        for (String room : AllayRules.release(mendedRooms(server), livingRooms(server))) {
            if (released >= max) break;
            BlockPos ledger = home(data, room);
            // An unloaded spawn point skips the room; it stays owed and is retried on the next
            // mend, dawn or startup trigger.
            if (!level.isLoaded(ledger)) {
                continue;
            }
            if (EntityTypes.ALLAY.create(level, EntitySpawnReason.EVENT) instanceof Allay allay) {
                // Only a first binding hints the players; a return does not.
                boolean back = DEAD.equals(data.run().allays().get(room));
                // Centred on the block and one and a half blocks above it.
                allay.setPos(ledger.getX() + 0.5, ledger.getY() + 1.5, ledger.getZ() + 0.5);
                allay.setAttached(ROOM, room);
                // Marked persistent so the bound allay is not despawned.
                allay.setPersistenceRequired();
                level.addFreshEntity(allay);
                // Records the new UUID, replacing DEAD or adding the room.
                setRoom(server, room, allay.getUUID().toString());
                Telemetry.note(server, back ? "allays_back" : "allays_bound", room, null);
                Cues.emit(level, ledger, "NOTABLE", "allay.bound");
                if (!back) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        Hints.on(player, "hall_allay_bound");
                    }
                }
                released++;
            }
        }
        return released;
    }

    /** Warms up allay creation, navigation, the geometry, the item query and
     *  the chest check before they are first needed. */
    static void warm(ServerLevel level) {
        MinecraftServer server = level.getServer();
        HallStateData data = HallState.peek(server).data();
        if (EntityTypes.ALLAY.create(level, EntitySpawnReason.EVENT) instanceof Allay warmed) {
            if (data.placed()) {
                BlockPos at = HallLayout.hallHopper(data);
                warmed.setPos(at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5);
                warmed.getNavigation().moveTo(at.getX() + 3.5,
                        at.getY() + 1.5, at.getZ() + 0.5, 1.0);
                warmed.getNavigation().stop();
            }
            warmed.discard();
        }
        if (data.placed()) {
            Geo g = geo(data);
            for (String room : HallCatalog.ROOM_IDS) {
                home(data, room);
            }
            level.getEntitiesOfClass(ItemEntity.class, g.items());
            if (level.isLoaded(g.chest())) {
                Container chest = HallChest.container(level, g.chest());
                if (chest != null) {
                    fits(chest, new ItemStack(Items.CARROT));
                }
            }
        }
    }

    /**
     * Empty when the room has no entry, is DEAD, or the UUID does not resolve to a loaded allay in
     * the overworld.
     */
    public static Optional<Allay> allayOf(MinecraftServer server, String room) {
        String id = HallState.peek(server).data().run().allays().get(room);
        if (id == null || DEAD.equals(id)) return Optional.empty();
        return server.overworld().getEntity(UUID.fromString(id)) instanceof Allay allay
                ? Optional.of(allay) : Optional.empty();
    }

    /** The first non-empty stack in the allay's inventory. */
    public static ItemStack carried(Allay allay) {
        // Scans slots in order and returns the first non-empty one, or EMPTY.
        for (int slot = 0; slot < allay.getInventory().getContainerSize(); slot++) {
            if (!allay.getInventory().getItem(slot).isEmpty()) {
                return allay.getInventory().getItem(slot);
            }
        }
        return ItemStack.EMPTY;
    }

    // Whether the container has an empty slot or a matching stack with room.
    static boolean fits(Container container, ItemStack stack) {
        // Stops at the first empty slot or matching stack below its max size; for example a chest
        // holding only full 64-carrot stacks and no empty slot does not fit carrots, while one
        // partial stack of 40 does.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack in = container.getItem(i);
            if (in.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /** The Hall hopper as deposit target when the allay carries something the
     *  Hall chest can take and a sweep ran recently, else empty. */
    public static Optional<PositionTracker> depositTarget(Allay allay) {
        // Returns empty if the allay is not server side, allays are disabled, or the last sweep is
        // stale.
        if (!(allay.level() instanceof ServerLevel level)
                || !SkyblockConfig.get().allaysEnabled
                || level.getServer().getTickCount() - lastSweep > SWEEP_LIVE) {
            return Optional.empty();
        }
        HallStateData data = HallState.peek(level.getServer()).data();
        if (!data.placed()) {
            return Optional.empty();
        }
        Geo g = geo(data);
        ItemStack carried = carried(allay);
        // Nothing to deliver, or the chest chunk is not loaded.
        if (carried.isEmpty() || !level.isLoaded(g.chest())) {
            return Optional.empty();
        }
        Container container = HallChest.container(level, g.chest());
        if (container == null || !fits(container, carried)) {
            return Optional.empty();
        }
        // The target is the hopper, not the chest; items thrown there are then stored by the
        // entity-load catch.
        return Optional.of(new BlockPosTracker(g.hopper()));
    }

    /**
     * Test switch; when false, correctWanted and the sweep's fetch targeting are skipped.
     */
    private static boolean reachWired = true;
    /**
     * Distance from home, in blocks, within which an idle allay is left alone; compared squared,
     * so 9.0.
     */
    private static final double IDLE_HOME = 3.0;

    public static void reachWiredForTest(boolean value) {
        reachWired = value;
    }

    /** Replaces a wanted item outside the Hall's reach with the nearest
     *  matching item inside it, or forgets it, and drops the walk target. */
    public static void correctWanted(Allay allay) {
        // Applies only to Hall allays on the server while allays are enabled.
        if (!reachWired || !isHall(allay) || !(allay.level() instanceof ServerLevel level)
                || !SkyblockConfig.get().allaysEnabled) {
            return;
        }
        Optional<ItemEntity> wanted = allay.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM);
        HallStateData data = HallState.peek(level.getServer()).data();
        if (wanted.isEmpty() || !data.placed()) {
            return;
        }
        AABB box = HallLayout.box(data);
        int reach = SkyblockConfig.get().allayReach;
        // The distance is measured to the Hall box, which is zero inside it, so a wanted item
        // already within reach is kept unchanged.
        if (AllayRules.inReach(Math.sqrt(box.distanceToSqr(wanted.get().position())), reach)) {
            return;
        }
        ItemStack hand = allay.getMainHandItem();
        ItemEntity nearest = null;
        double best = Double.MAX_VALUE;
        // Searches 32 blocks horizontally and 16 vertically around the allay for items equal in
        // item and components to the main hand, keeping the nearest one within reach of the box.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                allay.getBoundingBox().inflate(32.0, 16.0, 32.0))) {
            double d = item.distanceToSqr(allay);
            if (d < best && ItemStack.isSameItemSameComponents(item.getItem(), hand)
                    && AllayRules.inReach(Math.sqrt(box.distanceToSqr(item.position())), reach)) {
                nearest = item;
                best = d;
            }
        }
        if (nearest != null) {
            allay.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM, nearest);
        } else {
            allay.getBrain().eraseMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM);
        }
        // The walk target is erased on every path past the reach check, so the AI plans a new walk
        // toward the corrected item or none.
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /** Allays dance only on a Capstone night. */
    public static boolean dancing(MinecraftServer server) {
        return Capstone.tonight(server);
    }

    /** Stores a caught item in the Hall chest at once; whatever does not fit
     *  stays on the ground with unlimited lifetime. */
    private static void caughtAtOnce(MinecraftServer server, ItemEntity item) {
        // The item may have been picked up, merged or removed before this task ran.
        if (!item.isAlive() || !(item.level() instanceof ServerLevel level)) {
            return;
        }
        HallStateData data = HallState.peek(server).data();
        Container sink = null;
        if (data.placed()) {
            BlockPos hall = geo(data).chest();
            sink = level.isLoaded(hall) ? HallChest.container(level, hall) : null;
        }
        if (sink != null) {
            ItemStack stack = item.getItem();
            int before = stack.getCount();
            // Works on a copy and returns the remainder; for example 10 items with room for 6
            // leave a rest of 4, count 6 as carried, and the entity shrinks to 4.
            ItemStack rest = HopperBlockEntity.addItem(null, sink, stack.copy(), null);
            if (before > rest.getCount()) {
                Telemetry.count(server, "allays.carried", before - rest.getCount());
            }
            if (rest.isEmpty()) {
                item.discard();
                return;
            }
            item.setItem(rest);
        }
        // Reached when no chest was available or part did not fit; the item then keeps unlimited
        // lifetime so it waits for the sweep.
        item.setUnlimitedLifetime();
    }

    /**
     * True only when the Hall is placed and the item lies inside the cached Hall box.
     */
    private static boolean inHall(MinecraftServer server, ItemEntity item) {
        HallStateData data = HallState.peek(server).data();
        return data.placed() && geo(data).box().contains(item.position());
    }

    /**
     * Starts far in the past so depositTarget reports nothing until the first sweep.
     */
    private static long lastSweep = -1_000_000L;

    private static Geo geo(HallStateData data) {
        Geo g = geo;
        int reach = SkyblockConfig.get().allayReach;
        // Rebuilt when there is no cache or the site, facing or configured reach changed.
        if (g == null || g.facing() != data.facing() || g.reach() != reach
                || !g.site().equals(data.site())) {
            BlockPos hopper = HallLayout.hallHopper(data);
            AABB box = HallLayout.box(data);
            // A fresh homes map means room homes are recomputed after any geometry change.
            g = new Geo(data.site(), data.facing(), reach, box,
                    // Items around the hopper, clamped to the box grown by the reach.
                    new AABB(hopper).inflate(40, 12, 40).intersect(box.inflate(reach)),
                    HallLayout.hallChest(data), hopper, new HashMap<>());
            geo = g;
        }
        return g;
    }

    /** Each room's allay home, computed once per geometry from the room's
     *  ledger and the Hall chest. */
    static BlockPos home(HallStateData data, String room) {
        // Computed lazily per room and cached in the current geometry's homes map.
        return geo(data).homes().computeIfAbsent(room, r -> {
            BlockPos ledger = HallLayout.ledger(data, HallCatalog.room(r));
            BlockPos chest = HallLayout.hallChest(data);
            // AllayRules.home takes the ledger and chest coordinates as three-element arrays and
            // returns the home as one.
            int[] at = AllayRules.home(new int[]{ledger.getX(), ledger.getY(), ledger.getZ()},
                    new int[]{chest.getX(), chest.getY(), chest.getZ()});
            return new BlockPos(at[0], at[1], at[2]);
        });
    }

    /**
     * Clears the release flag, walk times, geometry cache and pending items.
     */
    private static void reset() {
        releaseQueued = false;
        LAST_WALK.clear();
        geo = null;
        PENDING.clear();
    }

    /**
     * At most one release job is queued at a time while this is set.
     */
    private static boolean releaseQueued = false;

    /**
     * Passed to WorkQueue.submit with each release job.
     */
    private static final int RELEASE_MICROS = 1500;

    /**
     * The room is ignored; any mend rechecks every room.
     */
    private static void queueMended(MinecraftServer server, String room) {
        queueRelease(server);
    }

    // Releases run as queued work, one room per job.
    public static void queueRelease(MinecraftServer server) {
        // A release already queued covers this request, since each job rechecks which rooms are
        // owed.
        if (releaseQueued) return;
        releaseQueued = true;
        // If the queue refuses the job, clear the flag and release one room now.
        if (!WorkQueue.submit(HallAllays.class,
                RELEASE_MICROS, () -> releaseJob(server))) {
            // When the queue refuses, only one room is released now and nothing is requeued; the
            // rest wait for the next trigger.
            releaseQueued = false;
            releaseRooms(server, 1);
        }
    }

    /** Releases one room and queues another job while rooms are still owed. */
    private static void releaseJob(MinecraftServer server) {
        // Cleared first so the queueRelease below can queue the next job.
        releaseQueued = false;
        // The chain stops when a job releases nothing, such as an unloaded spawn point, or when no
        // room is owed.
        if (releaseRooms(server, 1) > 0
                && !AllayRules.release(mendedRooms(server), livingRooms(server)).isEmpty()) {
            queueRelease(server);
        }
    }

    /**
     * Queues a release only if the Hall is placed and enabled and some room is owed an allay.
     */
    private static void startup(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        if (data.placed() && SkyblockConfig.get().hallEnabled
                && !AllayRules.release(mendedRooms(server), livingRooms(server)).isEmpty()) {
            queueRelease(server);
        }
    }

    private static Set<String> mendedRooms(MinecraftServer server) {
        // LinkedHashSet keeps the catalog order of ROOM_IDS.
        Set<String> mended = new LinkedHashSet<>();
        for (String room : HallCatalog.ROOM_IDS) {
            if (Hall.mended(server, room)) mended.add(room);
        }
        return mended;
    }

    /**
     * A copy of the recorded map without DEAD entries; entries count as living whether or not the
     * entity is loaded.
     */
    private static Map<String, String> livingRooms(MinecraftServer server) {
        Map<String, String> living = new HashMap<>(
                HallState.peek(server).data().run().allays());
        living.values().removeIf(DEAD::equals);
        return living;
    }

    /** The periodic sweep: leash, dance, gift detection, fetch targeting and
     *  walking idle allays home, then storing pending catches. */
    public static void sweep(MinecraftServer server) {
        // Does nothing while allays are disabled or the Hall is not placed.
        HallStateData data = HallState.peek(server).data();
        if (!SkyblockConfig.get().allaysEnabled || !data.placed()) {
            return;
        }
        ServerLevel level = server.overworld();
        Geo g = geo(data);
        AABB box = g.box();
        int leash = SkyblockConfig.get().allayLeash;
        boolean dance = dancing(server);
        int reach = g.reach();
        List<Gift> gifts = null;
        List<ItemEntity> items = null;
        // Visits every recorded room, skipping DEAD entries and UUIDs not resolving to a live
        // allay.
        for (var entry : data.run().allays().entrySet()) {
            if (DEAD.equals(entry.getValue())) continue;
            Entity entity = level.getEntity(UUID.fromString(entry.getValue()));
            if (!(entity instanceof Allay allay) || !allay.isAlive()) continue;
            BlockPos home = home(data, entry.getKey());
            // Any lead on a Hall allay is removed every sweep.
            if (allay.isLeashed()) {
                allay.dropLeash();
            }
            // The distance is from the Hall box; PUT_BACK teleports to home, WALK_BACK starts a
            // throttled walk, other results leave the allay be.
            switch (AllayRules.leash(Math.sqrt(box.distanceToSqr(allay.position())), leash)) {
                case PUT_BACK -> allay.teleportTo(
                        home.getX() + 0.5, home.getY() + 1.5, home.getZ() + 0.5);
                case WALK_BACK -> walkHome(server, allay, home);
                default -> {
                }
            }
            // Every allay's dance state follows whether tonight is a Capstone night.
            if (allay.isDancing() != dance) {
                allay.setDancing(dance);
            }
            ItemStack hand = allay.getMainHandItem();
            boolean holds = !hand.isEmpty();
            // A gift is the change from empty-handed at the last sweep to holding now; for example
            // an allay recorded false that now holds a diamond yields a Gift of that item's
            // registry id and its liked player, or null.
            if (holds && !HELD.getOrDefault(allay.getUUID(), false)) {
                if (gifts == null) gifts = new ArrayList<>();
                gifts.add(new Gift(
                        BuiltInRegistries.ITEM.getKey(hand.getItem()).toString(),
                        AllayAi.getLikedPlayer(allay).orElse(null)));
            }
            HELD.put(allay.getUUID(), holds);
            // Cleared after the giver was captured above.
            if (allay.getBrain().hasMemoryValue(MemoryModuleType.LIKED_PLAYER)) {
                allay.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
            }
            if (holds && reachWired) {
                // The item query runs at most once per sweep and is shared by all holding allays.
                if (items == null) items = level.getEntitiesOfClass(
                        ItemEntity.class, g.items());
                ItemEntity nearest = null;
                double best = Double.MAX_VALUE;
                for (ItemEntity item : items) {
                    double d = item.distanceToSqr(allay);
                    if (d < best
                            && ItemStack.isSameItemSameComponents(item.getItem(), hand)
                            && AllayRules.inReach(
                                    Math.sqrt(box.distanceToSqr(item.position())), reach)) {
                        nearest = item;
                        best = d;
                    }
                }
                // Only set the wanted item when the brain has none, so an
                // existing target is not overwritten every sweep.
                if (nearest != null && allay.getBrain()
                        .getMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM).isEmpty()) {
                    allay.getBrain().setMemory(
                            MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM, nearest);
                }
                // Nothing to fetch or deposit: walk back toward home.
                if (nearest == null && !dance
                        && (carried(allay).isEmpty() || depositTarget(allay).isEmpty())
                        && allay.distanceToSqr(home.getX() + 0.5,
                                home.getY() + 1.5, home.getZ() + 0.5) > IDLE_HOME * IDLE_HOME) {
                    walkHome(server, allay, home);
                }
            }
        }
        // Pending items are stored after every allay moved, then tracking maps are pruned.
        catchThrown(server, level, g);
        prune(data);
        if (gifts != null) {
            List<Gift> flush = gifts;
            // Gifts are recorded as queued work, or directly if the queue refuses.
            if (!WorkQueue.submit(HallAllays.class, 300, () -> record(server, flush))) {
                record(server, flush);
            }
        }
        // Set last, so depositTarget measures freshness from this sweep's end.
        lastSweep = server.getTickCount();
    }

    private record Gift(String item, @Nullable ServerPlayer giver) {

    }

    /**
     * Notes each gift in telemetry and credits a deed hint to the giver when one is known.
     */
    private static void record(MinecraftServer server, List<Gift> gifts) {
        for (Gift gift : gifts) {
            Telemetry.note(server, "allays_given", gift.item(), gift.giver());
            if (gift.giver() != null) {
                Hints.deed(gift.giver(), "allay_given");
            }
        }
    }

    // Drops tracking entries for allays no longer recorded, once the maps
    // have grown past the recorded count by more than eight.
    private static void prune(HallStateData data) {
        // For example with 5 recorded rooms, nothing happens until a map exceeds 13 entries; then
        // both maps keep only non-DEAD recorded UUIDs.
        int recorded = data.run().allays().size();
        if (HELD.size() <= recorded + 8 && LAST_WALK.size() <= recorded + 8) {
            return;
        }
        Set<UUID> live = new HashSet<>();
        for (String id : data.run().allays().values()) {
            if (!DEAD.equals(id)) {
                live.add(UUID.fromString(id));
            }
        }
        HELD.keySet().retainAll(live);
        LAST_WALK.keySet().retainAll(live);
    }

    public static int pendingForTest() {
        return PENDING.size();
    }

    public static Object geoForTest(HallStateData data) {
        return geo(data);
    }

    public static int trackedForTest() {
        return HELD.size() + LAST_WALK.size();
    }

    public static void trackForTest(UUID stranger) {
        HELD.put(stranger, true);
        LAST_WALK.put(stranger, 0L);
    }

    /**
     * Tick of the last walk started per allay, read by walkHome.
     */
    private static final Map<UUID, Long> LAST_WALK = new HashMap<>();
    /**
     * Minimum ticks between two walks home for one allay.
     */
    private static final int WALK_EVERY = 100;
    /**
     * Ages below this mark items with unlimited lifetime.
     */
    private static final int UNLIMITED_AGE = -30000;

    // Starts a walk home at most once every WALK_EVERY ticks, and only when
    // the allay is not already navigating.
    private static void walkHome(MinecraftServer server, Allay allay, BlockPos home) {
        long now = server.getTickCount();
        Long last = LAST_WALK.get(allay.getUUID());
        // The allay must also have finished any current navigation, so a walk in progress is not
        // restarted.
        if ((last == null || now - last >= WALK_EVERY) && allay.getNavigation().isDone()) {
            LAST_WALK.put(allay.getUUID(), now);
            allay.getNavigation().moveTo(home.getX() + 0.5, home.getY() + 1.5, home.getZ() + 0.5, 1.0);
        }
    }

    /** Stores pending items near the hopper in the Hall chest; items that stay
     *  keep unlimited lifetime and remain pending until they are gone. */
    private static void catchThrown(MinecraftServer server, ServerLevel level, Geo g) {
        // Returns early with nothing pending.
        if (PENDING.isEmpty()) {
            return;
        }
        Container chest = null;
        boolean looked = false;
        long moved = 0L;
        Vec3 centre = Vec3.atCenterOf(g.hopper());
        Iterator<ItemEntity> it = PENDING.iterator();
        while (it.hasNext()) {
            ItemEntity item = it.next();
            // Dead entries, stored or picked up elsewhere, leave the list.
            if (!item.isAlive()) {
                it.remove();
                continue;
            }
            // The chest is looked up once per call, and only when a live item exists.
            if (!looked) {
                looked = true;
                chest = level.isLoaded(g.chest()) ? HallChest.container(level, g.chest()) : null;
            }
            ItemStack stack = item.getItem();
            // Only items within 2 blocks of the hopper centre are stored; farther ones remain
            // pending.
            if (chest != null && item.position().distanceToSqr(centre) <= CATCH * CATCH) {
                int before = stack.getCount();
                ItemStack rest = HopperBlockEntity.addItem(null, chest, stack.copy(), null);
                moved += before - rest.getCount();
                if (rest.isEmpty()) {
                    item.discard();
                    it.remove();
                    continue;
                }
                item.setItem(rest);
            }
            // Every live item left, near or far, keeps unlimited lifetime so it does not despawn
            // while waiting.
            item.setUnlimitedLifetime();
        }
        if (moved > 0L) {
            // Stored item counts are summed and reported once per call.
            Telemetry.count(server, "allays.carried", moved);
        }
    }

    public static List<LookLine> lines(Entity entity) {
        // Only Hall allays whose room is in the catalog get a look line.
        if (entity instanceof Allay allay && isHall(allay) && HallCatalog.ROOM_IDS.contains(room(allay))) {
            // Shows the main hand item, falling back to the first inventory stack.
            ItemStack what = allay.getMainHandItem().isEmpty() ? carried(allay) : allay.getMainHandItem();
            Component name = Component.translatable("hall.ultimateskyblock.allay.look",
                    Component.translatable("hall.ultimateskyblock.room." + room(allay)));
            Component state = what.isEmpty() ? Component.translatable("hall.ultimateskyblock.allay.empty")
                    : Component.translatable("hall.ultimateskyblock.allay.carries",
                    HallChest.plural(what.getHoverName().getString(), 2));
            return List.of(new LookLine(ItemStack.EMPTY, name, state));
        }
        return List.of();
    }
}
