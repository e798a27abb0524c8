package no.garnera.ultimateskyblock.oath;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.HuntState;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.mixin.horror.MobAccessor;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.MobFarm;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Quarry marks of the Hunter oath: a marked beast is kept from despawning while tracked, drifters
 * sink toward their hunter, blinkers are held, drops can be routed to the hunter, and paid kills
 * add up to bestiary hunt marks.
 */
public final class Quarry {
    /**
     * The mark itself, stored on the entity; it counts only while the level's game time is at or
     * before until.
     */
    private record Mark(UUID hunter, long until) {}

    /**
     * Live bookkeeping for a marked beast. The entity reference is kept so a reloaded copy with
     * the same UUID is told apart from this one.
     */
    private static final class Tracked {
        final LivingEntity mob;
        UUID hunter;
        long until;
        /**
         * Set after the first drift step so the pull is counted once per tracking, not every tick.
         */
        boolean pulled;

        Tracked(LivingEntity mob, UUID hunter, long until) {
            this.mob = mob;
            this.hunter = hunter;
            this.until = until;
        }
    }

    /**
     * Not persistent, unlike PERSIST, so a mark does not outlive an unload, while the saved
     * persistence flag does.
     */
    private static final AttachmentType<Mark> MARK = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "quarry"));
    // The beast's persistence flag before marking, restored when the mark ends.
    private static final AttachmentType<Boolean> PERSIST = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "quarry_persist"), builder -> builder.persistent(Codec.BOOL));

    // Data-driven buckets: beasts that ignore marks, beasts held while marked, beasts that drift.
    private static final TagKey<EntityType<?>> IMMUNE = tag("quarry_immune");
    private static final TagKey<EntityType<?>> BLINKERS = tag("quarry_blinkers");
    private static final TagKey<EntityType<?>> DRIFTERS = tag("quarry_drifters");

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", path));
    }

    private static final int SWEEP_TICKS = 20;
    /**
     * Insertion-ordered map keyed by entity UUID. It lives only in memory and is cleared when the
     * server stops.
     */
    private static final Map<UUID, Tracked> TRACKED = new LinkedHashMap<>();

    private Quarry() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Quarry::tick);
        Leaving.register("quarry", player -> hunterLeft(player.getUUID()));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> loaded(entity));
        // Tracked entries hold entity references, which must not leak into the next server run on
        // the same JVM.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> TRACKED.clear());
    }

    public static boolean marked(Entity entity) {
        return hunter(entity) != null;
    }

    public static @Nullable UUID hunter(Entity entity) {
        Mark mark = entity.getAttached(MARK);
        // The until tick itself still counts as marked; an expired mark that remains attached
        // reads as unmarked.
        return mark != null && entity.level().getGameTime() <= mark.until() ? mark.hunter() : null;
    }

    public static boolean enabled(MinecraftServer server) {
        return SkyblockConfig.get().quarryEnabled && Skills.active(server);
    }

    public static boolean immune(Entity entity) {
        return entity.is(IMMUNE);
    }

    /** Sets or refreshes a mark; while quarry is active the beast is tracked and kept from despawning. */
    static void begin(ServerPlayer hunter, LivingEntity mob, long until) {
        // The mark is attached even when quarry is off or the beast is immune; only tracking and
        // persistence are skipped then.
        mob.setAttached(MARK, new Mark(hunter.getUUID(), until));
        if (!(hunter.level() instanceof ServerLevel level) || !enabled(level.getServer()) || immune(mob)) return;

        Tracked known = TRACKED.get(mob.getUUID());
        // A different instance under the same UUID replaces the stale entry instead of being
        // refreshed in place.
        if (known != null && known.mob == mob) {
            known.hunter = hunter.getUUID();
            known.until = until;
        } else {
            TRACKED.put(mob.getUUID(), new Tracked(mob, hunter.getUUID(), until));
        }
        // The flag is saved only once, so a refresh keeps the value from before the first mark
        // rather than the forced true.
        if (mob instanceof Mob keeper && !mob.hasAttached(PERSIST)) {
            // Non-Mob living entities have no persistence flag and are tracked without one.
            mob.setAttached(PERSIST, keeper.isPersistenceRequired());
            keeper.setPersistenceRequired();
        }
    }

    /** The mark is over for any reason: stop tracking, drop the mark, give persistence back. */
    private static void end(LivingEntity mob) {
        TRACKED.remove(mob.getUUID());
        mob.removeAttached(MARK);
        restore(mob);
    }

    private static void restore(Entity entity) {
        Boolean old = entity.removeAttached(PERSIST);
        // A removed mob is left alone; only its attachment is dropped.
        if (old != null && entity instanceof Mob mob && !mob.isRemoved()) {
            ((MobAccessor) mob).ultimateskyblock$setPersistenceRequired(old);
        }
    }

    /** Clears bookkeeping without touching the dead entity. */
    static void died(LivingEntity mob) {
        // The mark and the persistence attachment stay on the entity, which is going away anyway.
        TRACKED.remove(mob.getUUID());
    }

    /** When the hunter leaves, their marks end. */
    public static void hunterLeft(UUID hunter) {
        // A copy is iterated because end removes from TRACKED.
        for (Tracked tracked : new ArrayList<>(TRACKED.values())) {
            if (tracked.hunter.equals(hunter)) end(tracked.mob);
        }
    }

    private static void loaded(Entity entity) {
        // Attachments survive the unload. An unwatched one carrying a persistence flag we set belongs to
        // a dead mark: give the flag back instead of carrying immortality around to the next load.
        if (entity.hasAttached(PERSIST) && !isTracked(entity)) {
            restore(entity);
        }
    }

    // Identity, not containsKey: the same UUID may come back as a different entity instance.
    private static boolean isTracked(Entity entity) {
        Tracked tracked = TRACKED.get(entity.getUUID());
        return tracked != null && tracked.mob == entity;
    }

    /** Number of tracked beasts. */
    public static int watched() {
        return TRACKED.size();
    }

    // Drops dead or removed beasts; every SWEEP_TICKS ends marks whose hunter is gone or whose time ran
    // out; drifts the rest toward their hunter.
    private static void tick(MinecraftServer server) {
        if (TRACKED.isEmpty()) return;
        try (var timer = Perf.time("quarry.tick")) {
            SkyblockConfig cfg = SkyblockConfig.get();
            // Expiry and hunter-gone checks run once per second at 20 ticks; removal of dead
            // beasts and drifting run every tick.
            boolean sweep = server.getTickCount() % SWEEP_TICKS == 0;
            // A copy again, since removal and end both change TRACKED during the loop.
            for (Tracked tracked : new ArrayList<>(TRACKED.values())) {
                LivingEntity mob = tracked.mob;
                if (!mob.isAlive() || mob.isRemoved()) {
                    TRACKED.remove(mob.getUUID());
                    continue;
                }
                ServerPlayer hunter = server.getPlayerList().getPlayer(tracked.hunter);
                // Between sweeps a missing hunter only skips drifting; the mark ends at the next
                // sweep.
                if (sweep && (hunter == null || mob.level().getGameTime() > tracked.until)) {
                    end(mob);
                    continue; // unmark = stop tracking, persistence restored
                }
                // This reads the raw config flag, not enabled(), so drifting stops with the config
                // even while tracking continues.
                if (hunter == null || !cfg.quarryEnabled || !mob.is(DRIFTERS) || hunter.level() != mob.level()) continue;
                drift(server, cfg, tracked, hunter);
            }
        }
    }

    /** Moves a drifter one step down toward the hunter's eye height while the hunter is in range;
     *  the first pull is counted. */
    private static void drift(MinecraftServer server, SkyblockConfig cfg, Tracked tracked, ServerPlayer hunter) {
        LivingEntity mob = tracked.mob;
        // For example, a range of 16 gives a limit of 256 on the squared distance, and the step is
        // -0.1 while the feet are above eye plus height.
        double step = QuarryRules.driftStep(mob.getY(), hunter.getEyeY(), cfg.quarryDriftHeight,
                mob.distanceToSqr(hunter), cfg.quarryDriftRangeBlocks);
        if (step == 0.0) return;
        // MoverType.SELF applies collision, so a blocked beast may not actually move.
        mob.move(MoverType.SELF, new Vec3(0, step, 0));
        if (!tracked.pulled) {
            tracked.pulled = true;
            Telemetry.count(server, hunter, "quarry.pulled", 1);
        }
    }

    /** Whether a marked, non-immune blinker is held while quarry is active. */
    public static boolean holds(Entity entity) {
        // The config check comes last, so the cheaper tag and mark tests fail first.
        return hunter(entity) != null && entity.is(BLINKERS) && !immune(entity)
                && entity.level() instanceof ServerLevel level && enabled(level.getServer());
    }

    /** Counts a hold for the marking hunter, if online. */
    public static void held(Entity entity) {
        UUID hunter = hunter(entity);
        if (hunter == null || !(entity.level() instanceof ServerLevel level)) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(hunter);
        if (player != null) Telemetry.count(level.getServer(), player, "quarry.held", 1);
    }

    /** Marks the beast a sworn hunter is looking at. */
    public static boolean tryKeyMark(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !enabled(level.getServer()) || player.isSpectator()
                || !Oaths.sworn(player, Oath.HUNTER)) return false;
        LivingEntity target = inSight(level, player, SkyblockConfig.get().quarrySightBlocks);
        return target != null && Oaths.tryMark(player, target, "key");
    }

    /** The living, bestiary-counted beast along the player's view within `sight` blocks, stopped by
     *  terrain. */
    private static @Nullable LivingEntity inSight(ServerLevel level, ServerPlayer player, int sight) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(sight));
        BlockHitResult wall = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The entity search stops at the first solid block, so a beast cannot be marked through
        // walls.
        Vec3 end = wall.getType() == HitResult.Type.MISS ? reach : wall.getLocation();
        // The inflate(1.0) margin catches entities whose boxes only touch the ray.
        AABB box = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player, eye, end, box,
                e -> e instanceof LivingEntity living && living.isAlive() && !living.isSpectator() && BestiaryData.counts(living),
                (double) sight * sight);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /** Moves a marked beast's drops to its hunter when the hunter is in the same level and within range. */
    public static void route(ServerLevel level, LivingEntity mob) {
        UUID id = hunter(mob);
        if (id == null || !enabled(level.getServer()) || immune(mob)) return;
        ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(id);
        double range = SkyblockConfig.get().quarryRouteRangeBlocks;
        // The range is compared squared against the squared distance; for example, 8 blocks means
        // up to 64.
        if (hunter == null || hunter.level() != level || hunter.distanceToSqr(mob) > range * range) return;
        int stacks = MobFarm.moveDrops(level, mob, hunter).stacks();
        if (stacks > 0) Telemetry.count(level.getServer(), hunter, "quarry.routed", stacks);
    }

    /** Counts a paid kill, turns crossed kill thresholds into hunt marks and tells the hunter. */
    static void paid(ServerPlayer hunter, LivingEntity mob, boolean own, int xp) {
        MinecraftServer server = hunter.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        QuarryState state = QuarryState.get(server);
        // Read before add so thresholds crossed by this kill are found by difference.
        int before = state.kills(hunter.getUUID());
        int after = state.add(hunter.getUUID());
        // For example, with 5 per mark, going from 9 to 10 kills earns 2 - 1 = 1 mark, and going
        // from 10 to 11 earns 0.
        int earned = QuarryRules.marksEarned(after, cfg.quarryKillsPerMark) - QuarryRules.marksEarned(before, cfg.quarryKillsPerMark);
        if (earned > 0) {
            HuntState.get(server).addMarks(hunter.getUUID(), earned);
            // Runs only when marks changed, to avoid refreshing on every kill.
            Bestiary.refresh(server);
            Telemetry.count(server, hunter, "quarry.marks_earned", earned);
        }

        Telemetry.count(server, hunter, "quarry.paid", 1);
        Telemetry.count(server, hunter, "quarry.xp", xp);
        Telemetry.note(server, "quarry_paid", kind(mob) + ":" + (own ? "own" : "crew"), hunter);
        Overlay.sendQueued(hunter, Component.translatable("quarry.ultimateskyblock.paid"));
        Signals.emitTo(hunter, hunter.blockPosition(), Signals.Tier.MINOR, Signals.cue("quarry.paid"));
        Hints.deed(hunter, "quarry_marked_kill");
    }

    /** Announces a new mark to the hunter with one notable cue. */
    static void marked(ServerPlayer hunter, LivingEntity mob, String how) {
        MinecraftServer server = hunter.level().getServer();
        Telemetry.count(server, hunter, "quarry.marked", 1);
        Signals.emitTo(hunter, hunter.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("quarry.mark"));
        Telemetry.note(server, "quarry_marked", kind(mob) + ":" + how, hunter);
        Overlay.send(hunter, Component.translatable("quarry.ultimateskyblock.marked"));
    }

    private static String kind(LivingEntity mob) {
        // Only the path is used, so types with the same path from different namespaces report
        // alike.
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
    }

    /**
     * Entries may include dead beasts until the next tick removes them.
     */
    public static List<LivingEntity> marksOf(UUID hunter) {
        List<LivingEntity> out = new ArrayList<>();
        for (Tracked tracked : TRACKED.values()) {
            if (tracked.hunter.equals(hunter)) out.add(tracked.mob);
        }
        return out;
    }
}
