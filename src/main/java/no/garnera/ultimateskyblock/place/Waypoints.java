package no.garnera.ultimateskyblock.place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.waypoints.Waypoint;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The shared live-waypoint object: a place gets a coloured dot on the locator bar of nearby players in the same dimension.
 * <p>
 * Where the {@code locatorBar} gamerule is off, {@link #show} sends no packet and emits a quiet {@link Signals} cue instead.
 */
public final class Waypoints {

    /**
     * Always {@code true}; reported by {@link #entityFree()}.
     */
    public static final boolean ENTITY_FREE = true;

    /**
     * One live waypoint's handle — the id and deterministic UUID it is known by on the wire, where it points, and the set of players
     * currently holding its dot. Inert = empty {@link #viewers()}.
     */
    public record Handle(String id, UUID uuid, ResourceKey<Level> dimension, BlockPos pos, Set<UUID> viewers) {

        /**
         * True when no one holds the dot, so a move or hide has nothing to address.
         */
        public boolean inert() {
            return viewers.isEmpty();
        }
    }

    /*
     * The live handles are static and the server is captured on show. {@link #reset()} clears both on stop so nothing dangles and a fresh
     * server starts empty.
     */

    /**
     * Live handles by id, for the recompute-diff to compare against.
     */
    private static final Map<String, Handle> LIVE = new HashMap<>();

    /**
     * How many live waypoints each player currently holds (by id) — the reverse of {@link #LIVE}'s viewer sets, so the per-player count
     * can be handed to the plan in the same pass the packets are sent in. Entries are dropped as soon as a player's last dot goes, so
     * {@link #isInert()} holds once the server is empty.
     */
    private static final Map<UUID, Set<String>> HELD = new HashMap<>();

    /**
     * The resolved server, kept to look a holder up by uuid when they are no longer in this tick's audience. Assigned on show, cleared by
     * {@link #reset()}.
     */
    private static MinecraftServer server;

    private Waypoints() {
    }

    /**
     * Always {@code true} (see {@link #ENTITY_FREE}).
     */
    public static boolean entityFree() {
        return ENTITY_FREE;
    }

    /**
     * Install the loss-handling: clear everything on server stop, drop a player from every waypoint when they change dimension or respawn
     * (see {@link #drop}), and register the shared leave purge ({@link Leaving}).
     */
    public static void register() {
        // Registered first so a stopped server leaves no static handles, viewer counts, fallback
        // notes or server reference behind for the next one.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
        Leaving.register("waypoints", Waypoints::drop);
        // A dot sent in one dimension does not carry over, so a dimension change counts as losing
        // every dot; no remove packet is sent.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> drop(player));
        // A respawned player is treated as holding nothing, so the next show re-sends an ADD
        // rather than a MOVE.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> drop(newPlayer));
    }

    private static void reset() {
        LIVE.clear();
        HELD.clear();
        FALLBACK_NOTED.clear();
        server = null;
    }

    /**
     * The ids of the live waypoints this player currently holds. Empty for a player who holds none.
     */
    public static Set<String> held(UUID viewer) {
        Set<String> ids = HELD.get(viewer);
        // Returns a copy, so later changes to the held ids never show through to the caller.
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    /**
     * True when nothing is live and no viewer is counted.
     */
    public static boolean isInert() {
        return LIVE.isEmpty() && HELD.isEmpty();
    }

    /**
     * Drop one player from everything: they stop counting as a holder, and any waypoint left holderless with them goes inert.
     */
    private static void drop(ServerPlayer player) {
        UUID who = player.getUUID();
        HELD.remove(who);
        // Removes the player from each viewer set and drops any handle left with no viewers, so
        // LIVE only ever holds handles that someone is looking at.
        LIVE.values().removeIf(handle -> {
            handle.viewers().remove(who);
            return handle.inert();
        });
    }

    /**
     * Show (or move) the waypoint {@code id} for the given in-range audience, diffing against the live state. {@code viewers} is the set
     * near enough to see it this tick; anyone holding it who is no longer there gets an explicit remove. Where the locator bar gamerule is
     * off no packet is sent — the audience gets a quiet {@link Signals} cue instead.
     *
     * @return the inert-or-live handle the caller keeps for {@link #hide}
     */
    public static Handle show(ServerLevel level, BlockPos pos, String id, int colour, Collection<ServerPlayer> viewers) {
        MinecraftServer srv = level.getServer();
        UUID uuid = WaypointRules.uuid(id);
        // The inert handle is returned when this is not a skyblock world or the locator bar is
        // off; its viewer set is a fresh mutable set, so a later hide can clear it.
        Handle none = new Handle(id, uuid, level.dimension(), pos, new HashSet<>());
        if (!SkyblockState.isSkyblock(srv)) {
            return none;
        }
        try (Perf.Timer t = Perf.time("waypoints.sync")) {
            // The server is captured only on the skyblock path, so a hide before any show finds no
            // server and sends nothing.
            server = srv;
            List<ServerPlayer> here = new ArrayList<>();
            for (ServerPlayer viewer : viewers) {
                // Trim the audience to same-dimension viewers before the transports split; both paths see this same trimmed set.
                if (viewer.level().dimension() == level.dimension()) {
                    here.add(viewer);
                }
            }
            // With the gamerule off, any existing holders keep their entry in LIVE and HELD; this
            // branch neither sends a remove nor releases them.
            if (!level.getGameRules().get(GameRules.LOCATOR_BAR)) {
                fallback(srv, pos, id, here);
                return none;
            }

            Handle old = LIVE.get(id);
            // A copy of the old viewer set, because the handle stored in LIVE is replaced or
            // removed below.
            Set<UUID> before = old == null ? Set.of() : new HashSet<>(old.viewers());
            // Addressable this tick — a holder outside this audience is looked up by uuid at the moment of removal.
            Map<UUID, ServerPlayer> byId = new HashMap<>();
            Set<UUID> after = new LinkedHashSet<>();
            for (ServerPlayer viewer : here) {
                byId.put(viewer.getUUID(), viewer);
                after.add(viewer.getUUID());
            }
            // Each viewer's current dot count is passed to the plan, which can answer REFUSE for a
            // player who is already at the cap.
            Map<UUID, Integer> held = new HashMap<>();
            for (UUID viewer : after) {
                Set<String> ids = HELD.get(viewer);
                held.put(viewer, ids == null ? 0 : ids.size());
            }

            // Locator bar dot in the waypoint's colour.
            Waypoint.Icon icon = new Waypoint.Icon();
            icon.color = Optional.of(colour);
            Set<UUID> holders = new HashSet<>();
            for (Map.Entry<UUID, WaypointRules.Op> entry : WaypointRules.plan(before, after, held).entrySet()) {
                UUID who = entry.getKey();
                // Prefer the from-this-tick instance for ADD/MOVE; fall back to the server only for a holder who is no longer in the
                // audience. A removed player is simply gone from the server — no packet.
                ServerPlayer player = byId.containsKey(who) ? byId.get(who) : srv.getPlayerList().getPlayer(who);
                switch (entry.getValue()) {
                    case ADD -> {
                        player.connection.send(ClientboundTrackedWaypointPacket.addWaypointPosition(uuid, icon, pos));
                        holders.add(who);
                        // Only ADD counts the id against the player; MOVE means it was already
                        // counted on an earlier tick.
                        HELD.computeIfAbsent(who, k -> new HashSet<>()).add(id);
                    }
                    case MOVE -> {
                        player.connection.send(ClientboundTrackedWaypointPacket.updateWaypointPosition(uuid, icon, pos));
                        holders.add(who);
                    }
                    case REMOVE -> {
                        if (player != null) {
                            player.connection.send(ClientboundTrackedWaypointPacket.removeWaypoint(uuid));
                        }
                        release(who, id);
                    }
                    // The 16 in this message is a literal here; it has to match the cap that
                    // WaypointRules.plan enforces.
                    case REFUSE -> UltimateSkyblock.LOGGER.warn("Waypoint {} refused for {}: they already hold {} dots", id, who, 16);
                    default -> {
                    }
                }
            }
            Handle handle = new Handle(id, uuid, level.dimension(), pos, holders);
            // A waypoint left with no holders is taken out of LIVE so isInert can become true; the
            // returned handle is still inert.
            if (holders.isEmpty()) {
                LIVE.remove(id);
            } else {
                LIVE.put(id, handle);
            }
            return handle;
        }
    }

    /**
     * Hide a handle everywhere (the site was consumed/left) and retire it to inert. Best-effort lifecycle: players and the server still
     * up.
     */
    public static void hide(Handle handle) {
        // This looks the handle up by id, so it acts on whatever is live under that id, even if
        // the caller's handle is an older one.
        Handle live = LIVE.remove(handle.id());
        Set<UUID> holders = live == null ? Set.of() : new HashSet<>(live.viewers());
        // Clears the caller's own set as well, so their handle reads as inert even when nothing
        // was live.
        handle.viewers().clear();
        if (live == null) {
            return;
        }
        // Iterates over a copy, because release changes HELD while the loop runs.
        for (UUID who : holders) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(who);
            if (player != null) {
                player.connection.send(ClientboundTrackedWaypointPacket.removeWaypoint(live.uuid()));
            }
            release(who, live.id());
        }
        live.viewers().clear();
    }

    /**
     * A dot ended for this holder — sent or implied — so the id stops counting for them. Empty sets are dropped so {@link #isInert()}
     * holds once the server is clean.
     */
    private static void release(UUID who, String id) {
        Set<String> ids = HELD.get(who);
        if (ids != null) {
            ids.remove(id);
            if (ids.isEmpty()) {
                HELD.remove(who);
            }
        }
    }

    /**
     * Kinds whose gamerule fallback has already been recorded on this server (via {@link Telemetry#note}), so each kind is noted once.
     */
    private static final Set<String> FALLBACK_NOTED = new HashSet<>();

    /**
     * The gamerule fallback: where the server's {@code locatorBar} is false, emit a quiet {@link Signals} cue at the site to each viewer
     * and record the fallback once per kind. No waypoint handle is held — there is nothing live to hide.
     */
    private static void fallback(MinecraftServer srv, BlockPos pos, String id, List<ServerPlayer> viewers) {
        String kind = WaypointRules.kind(id);
        // Set.add is true only the first time a kind is seen, so telemetry is noted once per kind
        // until reset.
        if (FALLBACK_NOTED.add(kind)) {
            Telemetry.note(srv, "waypoint_fallback", kind, null);
        }
        var cue = fallbackCue(id);
        for (ServerPlayer viewer : viewers) {
            Signals.emitTo(viewer, pos, Signals.Tier.NOTABLE, cue);
        }
    }

    /**
     * The fallback cue for a waypoint's kind; unknown kinds get the generic fallback cue.
     */
    private static Signals.Cue fallbackCue(String id) {
        return switch (WaypointRules.kind(id)) {
            case "hall" -> Signals.cue("waypoint.hall");
            case "islet" -> Signals.cue("waypoint.islet");
            case "wayfinder" -> Signals.cue("waypoint.wayfinder");
            default -> Signals.cue("waypoint.fallback");
        };
    }

}
