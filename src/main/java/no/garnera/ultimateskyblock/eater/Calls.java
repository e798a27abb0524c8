package no.garnera.ultimateskyblock.eater;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.DepthBand;
import no.garnera.ultimateskyblock.fishing.Dread;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.fishing.VoidBobber;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.AmbienceTracker;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Eater's calls to anglers at night: a first call once, then night calls from a void line
 * and edge calls over the void, each heard after a hush.
 *
 * <p>Players are polled round-robin, each once every {@link #PERIOD} ticks.
 */
public final class Calls {
    public static final String PERF = "eater.signs";

    /** Number of round-robin slots; each player is polled once per this many ticks. */
    static final int PERIOD = 20;
    /** Blocks below the bobber (or the player) a call is aimed from. */
    static final int UNDER_BOBBER = 20;

    private enum Kind { FIRST, NIGHT, EDGE }

    /** A call waiting out the hush before it is heard. */
    private record Pending(long fireAt, Kind kind, DepthBand band, int nearer, BlockPos aim) {}

    /** One player's call timing; the wait is paused while they cannot be called. */
    private static final class Angler {
        /**
         * A negative value means no call is scheduled yet; the first eligible pass draws one.
         */
        private long nextAt = -1;
        /**
         * Half of Long.MIN_VALUE so that "now - lastCall" in the gap check cannot overflow; it
         * reads as "never called".
         */
        private long lastCall = Long.MIN_VALUE / 2;
        /**
         * A negative value means not paused; otherwise the game time the wait stopped running.
         */
        private long pausedAt = -1;
    }

    /** What a player last heard. */
    public record Heard(String cue, float volume, BlockPos aimed, BlockPos sounded, long at, boolean first) {}

    private static final Map<UUID, Angler> ANGLERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    private static final Map<UUID, Heard> LAST = new ConcurrentHashMap<>();

    private Calls() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> Features.guard("eater", () -> tick(server)));
        Leaving.register("eater.calls", player -> forget(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    public static List<String> perfLabels() {
        return List.of(PERF);
    }

    /** What this player last heard, or {@code null} if they have never been called. */
    static Heard lastHeard(UUID player) {
        return LAST.get(player);
    }

    /** Bring the next call forward to now, clearing the gap since the last call and any pause. */
    static void hurry(ServerPlayer player) {
        // Creates the timing entry if the player has not been polled yet, so hurrying works before
        // the first pass.
        Angler angler = ANGLERS.computeIfAbsent(player.getUUID(), id -> new Angler());
        angler.nextAt = player.level().getGameTime();
        angler.lastCall = Long.MIN_VALUE / 2;
        angler.pausedAt = -1;
    }

    /** A call is already on its way to this player. */
    static boolean pending(UUID player) {
        return PENDING.containsKey(player);
    }

    /** Whether a landed child makes tonight's call nearer. */
    static boolean childTonight(MinecraftServer server) {
        return Children.tonight(server);
    }

    private static void forget(UUID player) {
        ANGLERS.remove(player);
        PENDING.remove(player);
        LAST.remove(player);
        Quiet.forget(player);
    }

    static void clear() {
        ANGLERS.clear();
        PENDING.clear();
        LAST.clear();
        Quiet.clear();
    }

    // ----- the pass -----

    static void tick(MinecraftServer server) {
        if (!Eater.active(server)) {
            if (!ANGLERS.isEmpty() || !PENDING.isEmpty()) {
                clear();
            }
            return;
        }
        // The slot is the tick count modulo PERIOD; a player is polled when their entity id,
        // floor-modded by PERIOD, matches it, so negative ids still land in 0..19.
        int slot = server.getTickCount() % PERIOD;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Pending calls must still fire on ticks where no player falls in the slot, so any pending
        // call alone is enough to do work.
        boolean work = !PENDING.isEmpty();
        for (ServerPlayer player : players) {
            work |= Math.floorMod(player.getId(), PERIOD) == slot;
        }
        if (!work) {
            return;
        }
        try (Perf.Timer timer = Perf.time(PERF)) {
        // If the stage no longer allows signs, queued calls are dropped rather than fired late.
        if (!SignRules.active(Eater.stage(server))) {
            PENDING.clear();
            return;
        }
        fireDue(server);
        // The stage is read again after firing, since a fired call can move it on.
        Eater.Stage stage = Eater.stage(server);
        if (!SignRules.active(stage)) {
            return;
        }
        for (ServerPlayer player : players) {
            if (Math.floorMod(player.getId(), PERIOD) == slot) {
                pass(server, player, stage);
            }
        }
        }
    }

    /** The player's own cast, if it is a void bobber hanging in the void. */
    private static VoidBobber hanging(ServerPlayer player) {
        FishingHook hook = player.fishing;
        return hook instanceof VoidBobber vb && vb.ultimateskyblock$inVoid() ? vb : null;
    }

    private static void pass(MinecraftServer server, ServerPlayer player, Eater.Stage stage) {
        UUID id = player.getUUID();
        // Quiet is stepped before the pending check so a quieted line keeps advancing while a call
        // is in flight.
        Quiet.step(player, player.fishing);
        if (PENDING.containsKey(id)) {
            return; // a call is already on its way
        }
        ServerLevel level = player.level();
        long now = level.getGameTime();
        SkyblockConfig cfg = SkyblockConfig.get();
        Angler angler = ANGLERS.computeIfAbsent(id, x -> new Angler());

        boolean can = player.isAlive() && !player.isSpectator()
                && level.dimension().equals(Level.OVERWORLD) && Horrors.night(server)
                && !Ghosts.isGhost(player);
        VoidBobber line = can ? hanging(player) : null;

        // Only the ANSWERED stage can call a player with no void line hanging; earlier stages need
        // the line.
        if (!can || (line == null && stage != Eater.Stage.ANSWERED)) {
            if (angler.pausedAt < 0) {
                angler.pausedAt = now; // the wait does not run while the player cannot be called
            }
            return;
        }
        if (angler.pausedAt >= 0) {
            if (angler.nextAt >= 0) {
                // The next call is pushed back by the paused span, so time spent unable to be
                // called never counts toward the wait.
                angler.nextAt += now - angler.pausedAt;
            }
            angler.pausedAt = -1;
        }
        if (angler.nextAt < 0) {
            angler.nextAt = now + CallRules.nextDelay(level.getRandom().nextDouble(),
                    cfg.eaterCallMinTicks, cfg.eaterCallMaxTicks);
        }

        // The first call is held until the line has hung long enough, and only one first call may
        // be in flight across all players at once.
        if (stage == Eater.Stage.UNHEARD && line != null
                && line.ultimateskyblock$hung() >= cfg.eaterFirstCallDelayTicks && !firstPending()) {
            begin(player, angler, Kind.FIRST, DepthBand.NONE, 0, player.blockPosition());
            return;
        }

        // Wait until the next call is due and far enough from the last one.
        if (!CallRules.due(now, angler.nextAt, angler.lastCall, cfg.eaterCallGapTicks)) {
            return;
        }

        BlockPos home = SkyblockState.get(server).island();
        // With no island, the distance is treated as infinitely far, which also makes the call
        // count as far.
        double distance = home == null ? Double.MAX_VALUE : player.position().distanceTo(Vec3.atCenterOf(home));
        int light = level.getBrightness(LightLayer.BLOCK, player.blockPosition());
        if (home != null && SignRules.litHome(distance, light, cfg.eaterHomeRadius, cfg.eaterHomeLight)) {
            return; // at home in the light
        }

        int tier = TeamState.get(server).openTier();
        DepthBand band;
        BlockPos aim;
        Kind kind;
        if (line != null) {
            FishingHook hook = player.fishing;
            // Depth is the player's height above the bobber, floored; e.g. player at 64.5 and
            // bobber at 10.2 gives band input 54.
            band = DepthBand.of((int) Math.floor(player.getY() - hook.getY()), cfg.depthBandSizes);
            if (!CallRules.hears(band, tier, cfg.eaterShallowsTier)) {
                return;
            }
            aim = hook.blockPosition().below(UNDER_BOBBER);
            kind = Kind.NIGHT;
        } else {
            // An edge call needs an open tier of at least 1 and void below the player.
            if (tier < 1 || !AmbienceTracker.voidBelow(level, player.blockPosition())) {
                return;
            }
            // Depth below the island base; with no island it is 0.
            int under = home == null ? 0
                    : (int) Math.floor(home.getY() - cfg.eaterHomeBaseDepth - player.getY());
            band = DepthBand.of(under, cfg.depthBandSizes);
            aim = player.blockPosition().below(UNDER_BOBBER);
            kind = Kind.EDGE;
        }

        boolean child = childTonight(server);
        int nearer = CallRules.nearer(child, CallRules.far(distance, cfg.eaterFarCallDistance));
        // Until the first call has been heard, any due call is made the first call, at no band and
        // no nearer step, and a child's nearer call is not spent on it.
        if (stage == Eater.Stage.UNHEARD) {
            kind = Kind.FIRST;
            band = DepthBand.NONE;
            nearer = 0;
        } else if (child) {
            Children.spend(server);
        }
        begin(player, angler, kind, band, nearer, aim);
    }

    private static boolean firstPending() {
        for (Pending pending : PENDING.values()) {
            if (pending.kind() == Kind.FIRST) {
                return true;
            }
        }
        return false;
    }

    private static void begin(ServerPlayer player, Angler angler, Kind kind, DepthBand band,
                              int nearer, BlockPos aim) {
        ServerLevel level = player.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        long now = level.getGameTime();
        // The hush starts now; the call itself fires eaterHushTicks later from fireDue.
        Eater.hush(player, player.blockPosition());
        PENDING.put(player.getUUID(),
                new Pending(now + cfg.eaterHushTicks, kind, band, nearer, aim));
        angler.lastCall = now;
        // A fresh delay is drawn at each call, so the next call is timed from this one.
        angler.nextAt = now + CallRules.nextDelay(level.getRandom().nextDouble(),
                cfg.eaterCallMinTicks, cfg.eaterCallMaxTicks);
    }

    private static void fireDue(MinecraftServer server) {
        // Pending fire times come from each player's own level; fireAt is compared against the
        // overworld clock.
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> entry = it.next();
            if (now < entry.getValue().fireAt()) {
                continue;
            }
            // The entry is removed before the player is looked up, so a dropped call is never
            // retried.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.isAlive() || player.isSpectator()) {
                continue; // gone, dead or spectating: the call is dropped
            }
            call(server, player, entry.getValue());
        }
    }

    private static void call(MinecraftServer server, ServerPlayer player, Pending pending) {
        ServerLevel level = player.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean first = pending.kind() == Kind.FIRST;
        CallRules.Call call = CallRules.call(pending.band(), pending.nearer());
        Signals.Cue cue = Signals.cue(call.cue());
        // Positional calls sound from the aim, pulled within reach; others sound at the angler.
        BlockPos at = call.positional()
                ? anchor(player, pending.aim()) : player.blockPosition();
        Signals.emitToAtVolume(player, at, cue.tier(), cue, call.volume());
        LAST.put(player.getUUID(), new Heard(call.cue(), call.volume(), pending.aim(),
                at, level.getGameTime(), first));
        Telemetry.count(server, player, "eater.calls", 1L);

        // A call may raise the angler's dread, depending on their current dread stage.
        if (CallRules.addsDread(Dread.stage(player).ordinal())) {
            Dread.raise(player, cfg.eaterCallDread);
        }
        Vibrations.fire(level, player.blockPosition(), cfg.eaterVibrationRadius);

        if (first) {
            Eater.event(server, Eater.Event.FIRST_CALL);
            EaterSigns.occur(level, EaterSigns.Sign.FIRST_CALL, player, player.blockPosition());
        } else {
            EaterSigns.occur(level, EaterSigns.Sign.NIGHT_CALL, player, player.blockPosition());
        }

        // Quiet a void line that drew a night call.
        if (pending.kind() == Kind.NIGHT
                && CallRules.quietApplies(pending.band(), TeamState.get(server).openTier())) {
            FishingHook hook = player.fishing;
            // The line is checked again because the player may have reeled in or recast during the
            // hush.
            if (hook instanceof VoidBobber vb && vb.ultimateskyblock$inVoid()) {
                Quiet.start(player, hook);
            }
        }
    }

    /** The source itself, or the point 12 blocks from the player toward it if it is farther. */
    static BlockPos anchor(ServerPlayer player, BlockPos source) {
        Vec3 toSource = Vec3.atCenterOf(source).subtract(player.position());
        double distance = toSource.length();
        // Within 12 blocks the aim is used as is; e.g. an aim 30 blocks straight down is pulled to
        // 12 blocks below the player.
        if (distance <= 12.0) {
            return source;
        }
        return BlockPos.containing(player.position().add(toSource.scale(12.0 / distance)));
    }
}
