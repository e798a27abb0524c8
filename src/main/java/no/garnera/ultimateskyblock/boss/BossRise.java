package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Tracks risen bosses: dresses a mob as a boss, and sends it away at dawn or
 * when no crew has been near for too long. Which boss a mob is rides a
 * persistent, synced attachment; its rise time and escorts ride a second
 * persistent attachment so a reload can rebuild its track.
 */
public final class BossRise {
    /**
     * Which boss a mob is. It is persisted with the entity and synced to every client, so
     * hasAttached(BOSS) marks a boss on either side.
     */
    private static final AttachmentType<String> BOSS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "boss"),
            b -> b.persistent(Codec.STRING).syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all()));

    // Tag on escorts spawned around a boss.
    public static final String ESCORT_TAG = "ultimateskyblock.boss_escort";
    // Tag that makes a boss leave at dawn even if its def does not.
    public static final String DAWN_TAG = "ultimateskyblock.boss_dawn";

    /**
     * Rise time and escort UUIDs. These are persisted but not synced, so only the server reads
     * them.
     */
    private static final AttachmentType<BossData> DATA = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_data"),
            b -> b.persistent(BossData.CODEC));

    // The boss that never leaves for lack of crew.
    private static final String ELDER_ID = "elder_guardian";
    // Ticks between boss look cues.
    private static final int LOOK_TICKS = 60;
    /**
     * Ticks between tick passes. 20 ticks is one second at the normal tick rate.
     */
    private static final int PASS_TICKS = 20;

    /**
     * What the tick needs about a living boss: its def, when it rose, when
     * crew was last near, whether it is pinned, and its escorts.
     */
    private static final class Track {
        private final Bosses.Def def;
        private final long risen;
        private long lastNear;
        private boolean pinned;
        private final List<UUID> escorts = new ArrayList<>();
        /**
         * The rise time survives through persisted data, but lastNear always restarts at now. A
         * reloaded boss therefore gets a full allowance before it can leave for range. Pinned is
         * not persisted and is lost on reload.
         */
        private Track(Bosses.Def def, long now, @Nullable BossData persisted) {
            this.def = def;
            this.risen = persisted != null ? persisted.risen() : now;
            this.lastNear = now;
            if (persisted != null) {
                this.escorts.addAll(persisted.escorts());
            }
        }
    }

    /**
     * Keyed by the Mob object, not its UUID. A mob loaded again from a chunk is a new object, so
     * unload drops the old key and load puts a fresh Track.
     */
    private static final Map<Mob, Track> LIVE = new HashMap<>();

    private BossRise() {}

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // The containsKey check keeps a Track already put by raise from being replaced when
            // the mob then loads.
            if (entity instanceof Mob mob && !LIVE.containsKey(mob)) {
                Bosses.of(mob).flatMap(Bosses::def).ifPresent(d ->
                        LIVE.put(mob, new Track(d, world.getGameTime(), mob.getAttached(DATA))));
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof Mob mob) {
                // Every unload drops the track; a later ENTITY_LOAD rebuilds it from the
                // attachments.
                LIVE.remove(mob);
                var reason = entity.getRemovalReason();
                // Only a removal that destroys the boss clears its risen entry;
                // a chunk unloading does not.
                if (reason != null && reason.shouldDestroy()) {
                    Bosses.of(mob).ifPresent(
                            id -> BossState.get(world.getServer()).clearRisen(id, mob.getUUID()));
                }
            }
        });
        // A boss's death clears its risen entry.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof Mob mob && mob.level() instanceof ServerLevel level) {
                Bosses.of(mob).ifPresent(
                        id -> BossState.get(level.getServer()).clearRisen(id, mob.getUUID()));
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, dealt, blocked) -> {
            // Written as !(dealt > 0) so NaN is rejected along with zero and negatives.
            if (!(dealt > 0)) return;
            if (source.getEntity() instanceof ServerPlayer hit
                    && !(hit instanceof FakePlayer)
                    && entity.hasAttached(BOSS)) {
                Hints.deed(hit, "boss_hit");
            }
        });
        // The keys are mobs of the stopped server. Clearing keeps them from carrying into a later
        // server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LIVE.clear());
        ServerTickEvents.END_SERVER_TICK.register(BossRise::tick);
    }

    /** Which boss an entity is. */
    static Optional<String> idOf(Entity entity) {
        return Optional.ofNullable(entity.getAttached(BOSS));
    }

    /** The living bosses we are tracking. */
    public static java.util.List<Mob> live() {
        // Returns a snapshot, so callers cannot change LIVE and can iterate while tick removes
        // entries.
        return java.util.List.copyOf(LIVE.keySet());
    }

    /**
     * Dress a mob as this boss, unless bosses are off, the world is not a
     * skyblock world, the mob already is a boss, or another threat event
     * holds the world.
     */
    public static Mob raise(ServerLevel level, Bosses.Def def, Mob mob) {
        var server = level.getServer();
        var cfg = SkyblockConfig.get();
        // Returning the mob untouched means no rise happened. A missing threat holder reaches
        // mayRise as null, which counts as none held.
        if (!cfg.bossesEnabled || !SkyblockState.isSkyblock(server)
                || mob.hasAttached(BOSS)
                || !BossRules.mayRise(Threat.holder(server).orElse(null), def.ownEvent())) return mob;
        try (var ignored = no.garnera.ultimateskyblock.core.Perf.time("bosses.tick")) {
        mob.setAttached(BOSS, def.id());
        var player = nearest(level, mob);
        // An elite only gets its bar restyled; anything else rises as an elite first.
        if (Elites.isElite(mob)) {
            Elites.restyleBar(level, mob);
        } else {
            Elites.riseAs(level, mob, player, def.name(), def.affixes());
        }
        // A health of 0 or less keeps the mob's own max health. Otherwise the mob is healed to the
        // new maximum.
        if (def.health() > 0) {
            var maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(def.health());
                mob.setHealth(mob.getMaxHealth());
            }
        }
        // A scale of exactly 1.0 leaves the attribute alone.
        if (def.scale() != 1.0) {
            var scale = mob.getAttribute(Attributes.SCALE);
            if (scale != null) scale.setBaseValue(def.scale());
        }
        // The Track exists before escorts() runs so that call can record escort UUIDs into it.
        var expedition = new Track(def, level.getGameTime(), null);
        LIVE.put(mob, expedition);
        BossState.get(server).setRisen(def.id(), mob.getUUID(), level.getGameTime());
        escorts(level, def, mob, expedition);
        // Persist the rise time and escorts so a reload can rebuild the track.
        mob.setAttached(DATA, new BossData(expedition.risen, java.util.List.copyOf(expedition.escorts)));
        Signals.emitWithin(level, mob.blockPosition(), Signals.Tier.MAJOR, Signals.cue("boss.spawn"));
        int crew = no.garnera.ultimateskyblock.team.CrewScale.size(
                server, level, mob.blockPosition(), cfg.bossCrewRadiusBlocks);
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "bosses_risen", def.id() + ":" + crew, null);
        // Every player within 64 blocks gets the rise line.
        for (var p : level.players()) {
            // The limit is a squared distance: 64 * 64 = 4096.
            if (p.distanceToSqr(mob) <= 64 * 64) {
                no.garnera.ultimateskyblock.ui.Overlay.sendQueued(p, net.minecraft.network.chat.Component
                        .translatable("boss.ultimateskyblock.rise", def.name())
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            }
        }
        }
        return mob;
    }

    /** Rebuild the track of a boss from its def and persisted data. */
    public static void reloaded(Mob boss) {
        // Removes first, so if no def is found any more, no stale track remains.
        LIVE.remove(boss);
        Bosses.of(boss).flatMap(Bosses::def).ifPresent(def ->
                LIVE.put(boss, new Track(def, boss.level().getGameTime(), boss.getAttached(DATA))));
    }

    /** Keep this boss from leaving at dawn. */
    public static void pin(Mob boss) {
        var expedition = LIVE.get(boss);
        if (expedition != null) expedition.pinned = true;
    }

    /** Ticks a boss has been risen in the world, or 0 without persisted data. */
    static long risenTicks(Mob boss) {
        var data = boss.getAttached(DATA);
        return data == null ? 0 : boss.level().getGameTime() - data.risen();
    }

    private static @Nullable ServerPlayer nearest(ServerLevel level, Mob mob) {
        ServerPlayer best = null;
        for (var p : level.players()) {
            // On a tie the first player found is kept. The result is null when there are no
            // players or only spectators.
            if (!p.isSpectator() && (best == null || p.distanceToSqr(mob) < best.distanceToSqr(mob))) best = p;
        }
        return best;
    }

    /** Spawn the def's escorts in a ring around the boss, tagged and targeting what the boss targets. */
    private static void escorts(ServerLevel level, Bosses.Def def, Mob boss, Track into) {
        for (var e : def.escorts()) {
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(e.mob())).orElse(null);
            if (type == null) continue;
            for (int i = 0; i < e.count(); i++) {
                var escort = type.create(level, EntitySpawnReason.MOB_SUMMONED);
                if (!(escort instanceof Mob mob)) continue;
                // Escorts are spaced at (i + 1) / (count + 1) of a full turn, 3 blocks out and one
                // block up. With a count of 3 the angles are 90, 180 and 270 degrees, so none sits
                // at 0.
                double angle = Math.PI * 2 * (i + 1) / (e.count() + 1);
                mob.snapTo(boss.getX() + Math.cos(angle) * 3, boss.getY() + 1, boss.getZ() + Math.sin(angle) * 3,
                        boss.getYRot(), 0);
                // Blocked ring spot: fall back to the boss's own position.
                if (!level.noCollision(mob)) mob.snapTo(boss.getX(), boss.getY(), boss.getZ(), boss.getYRot(), 0);
                mob.addTag(ESCORT_TAG);
                mob.setTarget(boss.getTarget());
                // Only escorts the level actually added are recorded, so leave() discards only
                // those.
                if (level.addFreshEntity(mob)) into.escorts.add(mob.getUUID());
            }
        }
    }

    /**
     * Once a second, send away each boss whose dawn has come or whose crew
     * has been away too long, and forget bosses that are gone.
     */
    private static void tick(MinecraftServer server) {
        // Runs only on every 20th server tick. The empty check skips all work when no boss is
        // tracked.
        if (LIVE.isEmpty() || server.getTickCount() % PASS_TICKS != 0) return;
        try (var ignored = no.garnera.ultimateskyblock.core.Perf.time("bosses.tick")) {
        var cfg = SkyblockConfig.get();
        // Dawn is judged by the overworld clock for bosses in every dimension.
        long clock = server.overworld().getOverworldClockTime();
        // Iterates a copy because leave() and the removal below change LIVE.
        for (var mob : List.copyOf(LIVE.keySet())) {
            var expedition = LIVE.get(mob);
            if (expedition == null) continue;
            if (mob.isRemoved() || !mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
                // Removed, dead or not on a server level: forget it.
                LIVE.remove(mob);
                continue;
            }
            long now = level.getGameTime();
            boolean near = crewNear(server, level, mob, cfg.bossLeaveRangeBlocks);
            // lastNear only moves on a sighting, so the time alone counts from the last tick crew
            // was near.
            if (near) expedition.lastNear = now;
            boolean dawn = (expedition.def.leavesAtDawn() || mob.entityTags().contains(DAWN_TAG))
                    && !expedition.pinned && !BossRules.isNight(clock);
            // The elder guardian never leaves for lack of crew.
            boolean watches = !expedition.def.id().equals(ELDER_ID);
            // For the elder guardian the crew argument is always true, so only dawn sends it away.
            // When dawn and range both hold, the reason given is "dawn".
            if (BossRules.leaves(dawn, near || !watches, now - expedition.lastNear, cfg.bossLeaveTicks)) {
                leave(level, mob, expedition, dawn ? "dawn" : "range");
                continue;
            }
            // The cue fires when the boss's level time is a multiple of 60.
            if (now % LOOK_TICKS == 0) {
                Signals.emitWithin(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("boss.look"));
            }
        }
        }
    }

    /** Whether a living, non-spectator, non-ghost real player in the boss's level is within range. */
    private static boolean crewNear(MinecraftServer server, ServerLevel level, Mob mob, int range) {
        var party = no.garnera.ultimateskyblock.team.TeamState.get(server);
        // Casting to double before multiplying keeps a large range from overflowing int.
        double limit = (double) range * range;
        for (var p : server.getPlayerList().getPlayers()) {
            if (p.level() != level || p.isSpectator() || !p.isAlive() || p instanceof FakePlayer
                    || party.isGhost(p.getUUID())) continue;
            if (p.distanceToSqr(mob) <= limit) return true;
        }
        return false;
    }

    /**
     * Send the boss away: clear its risen entry, tell nearby players, and
     * discard it and its escorts.
     */
    private static void leave(ServerLevel level, Mob mob, Track from, String reason) {
        // clearRisen passes the mob's UUID, so the entry is cleared only if it still belongs to
        // this mob.
        LIVE.remove(mob);
        var state = BossState.get(level.getServer());
        state.clearRisen(from.def.id(), mob.getUUID());
        Signals.emitWithin(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("boss.leave"));
        for (var p : level.players()) {
            if (p.distanceToSqr(mob) <= 64 * 64) {
                no.garnera.ultimateskyblock.ui.Overlay.sendQueued(p, net.minecraft.network.chat.Component
                        .translatable("boss.ultimateskyblock.leave." + reason, from.def.name())
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
        }
        no.garnera.ultimateskyblock.run.Telemetry.note(level.getServer(), "bosses_left", from.def.id() + ":" + reason, null);
        for (var id : from.escorts) {
            // Escorts not found in this level, or already dead, are skipped and left as they are.
            if (level.getEntity(id) instanceof Mob escort && escort.isAlive()) escort.discard();
        }
        mob.discard();
    }
}
