package no.garnera.ultimateskyblock.hardcore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Ghost rules for hardcore skyblock: dead players become spectators locked onto a living teammate
 * until woken or the run ends.
 */
public final class Ghosts {
    private Ghosts() {
    }

    public static void register() {
        // Every skyblock death is counted and noted, but a ghost is made only when the ghost rules
        // are active.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof ServerPlayer player) || !SkyblockState.isSkyblock(player.level().getServer())) {
                return;
            }
            TeamState.get(player.level().getServer()).add("ultimateskyblock:deaths", 1);
            Timeline.note(player.level().getServer(), "death", source.getMsgId(), player);
            // Counts as a solo death only when this player is the only one online.
            if (player.level().getServer().getPlayerList().getPlayerCount() == 1) {
                Telemetry.count(player.level().getServer(), "deaths.solo", 1);
            }
            if (active(player.level().getServer())) {
                died(player);
            }
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            Hearts.apply(newPlayer);
            // Deferred to the server's task queue so it runs after the respawn has fully applied
            // the new game mode.
            newPlayer.level().getServer().execute(() -> {
                trace("respawn", newPlayer);
                ensureSpectatorFlight(newPlayer);
                // Reapply the spectator abilities once more after a short delay.
                RESEND.put(newPlayer.getUUID(), newPlayer.level().getServer().getTickCount() + RESEND_DELAY);
                // A ghost whose rise is kept by Wake stays free instead of being locked onto a
                // teammate.
                if (isGhost(newPlayer) && !Wake.riseKept(newPlayer)) {
                    lock(newPlayer);
                }
            });
        });
        // Deferred to the server's task queue so the joined player is fully placed before the game
        // mode and camera are set.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> joined(handler.player)));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Forget sneak marks of players who released shift or left.
            if (!SNEAKING.isEmpty()) {
                // Runs every tick, unlike the checks below, so a released shift is seen at once
                // and the next press switches again.
                SNEAKING.removeIf(id -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    return player == null || !player.isShiftKeyDown();
                });
            }
            if (!RESEND.isEmpty()) {
                resendDue(server);
            }
            // The checks below run every 10 ticks, twice a second at 20 ticks per second.
            if (server.getTickCount() % 10 != 0) {
                return;
            }
            if (SkyblockState.isSkyblock(server)) {
                // Repair any spectator that was left unable to fly.
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.isSpectator() && !player.getAbilities().mayfly) {
                        ensureSpectatorFlight(player);
                    }
                }
            }
            if (active(server)) {
                enforce(server);
            }
        });
    }

    /**
     * Ghost rules apply only on a hardcore skyblock world.
     */
    public static boolean active(MinecraftServer server) {
        return server.isHardcore() && SkyblockState.isSkyblock(server);
    }

    /**
     * Whether the player is marked as a ghost in the team state while the run is still going.
     */
    public static boolean isGhost(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return active(server) && TeamState.get(server).isGhost(player.getUUID()) && !TeamState.get(server).runOver();
    }

    /**
     * An online player who is neither a spectator nor marked as a ghost.
     */
    public static boolean isLivingTeammate(@Nullable Entity entity) {
        return entity instanceof ServerPlayer player
                && !player.isSpectator()
                && !TeamState.get(player.level().getServer()).isGhost(player.getUUID());
    }

    public static List<ServerPlayer> living(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream().filter(Ghosts::isLivingTeammate).toList();
    }

    private static void joined(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server)) {
            return;
        }
        // Adding on every join keeps returning players in the member list; whether a repeat add is
        // ignored rests with TeamState.
        TeamState.get(server).addMember(player.getUUID());
        Hearts.apply(player);
        if (isGhost(player)) {
            player.setGameMode(GameType.SPECTATOR);
            if (!Wake.riseKept(player)) {
                lock(player);
            }
        }
        trace("joined", player);
        ensureSpectatorFlight(player);
        // Same delayed resend as after respawn, because the join sends abilities before the client
        // is ready.
        RESEND.put(player.getUUID(), server.getTickCount() + RESEND_DELAY);
    }

    /**
     * Logs a player's ghost and flight state, only on skyblock worlds. Grep "ghost-trace" in the log.
     */
    static void trace(String where, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server)) {
            return;
        }
        TeamState team = TeamState.get(server);
        UltimateSkyblock.LOGGER.info("[ghost-trace] {} {}: mode={} mayfly={} flying={} alive={} ghost={} runOver={} members={} ghosts={} pos={} dim={}",
                where, player.getGameProfile().name(),
                player.gameMode(), player.getAbilities().mayfly, player.getAbilities().flying,
                player.isAlive(), team.isGhost(player.getUUID()), team.runOver(),
                team.members().size(), team.ghosts().size(),
                player.blockPosition(), player.level().dimension());
    }

    /**
     * Players whose spectator abilities are sent again once the server tick count reaches the stored value.
     */
    private static final Map<UUID, Integer> RESEND = new HashMap<>();
    private static final int RESEND_DELAY = 20;

    private static void resendDue(MinecraftServer server) {
        RESEND.entrySet().removeIf(e -> {
            // Entries stay until due; a due entry is always dropped, whether or not the player is
            // still online or spectating.
            if (server.getTickCount() < e.getValue()) {
                return false;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player != null && player.isSpectator() && SkyblockState.isSkyblock(server)) {
                trace("resend", player);
                GameType.SPECTATOR.updatePlayerAbilities(player.getAbilities());
                player.onUpdateAbilities();
            }
            return true;
        });
    }

    /**
     * A spectator that may not fly or is not flying.
     */
    public static boolean spectatorCannotFly(boolean spectator, boolean mayfly, boolean flying) {
        // Any spectator on the ground also counts, so a spectator that may fly but is not flying
        // is repaired too.
        return spectator && (!mayfly || !flying);
    }

    public static void ensureSpectatorFlight(ServerPlayer player) {
        if (!SkyblockState.isSkyblock(player.level().getServer())) {
            return;
        }
        Abilities abilities = player.getAbilities();
        if (spectatorCannotFly(player.isSpectator(), abilities.mayfly, abilities.flying)) {
            UltimateSkyblock.LOGGER.warn("[ghost-trace] repairing a spectator that cannot fly: {}", player.getGameProfile().name());
            GameType.SPECTATOR.updatePlayerAbilities(abilities);
            player.onUpdateAbilities();
        }
    }

    private static void died(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        // Adding first makes a player who died before joining was recorded still count as a
        // member.
        team.addMember(player.getUUID());
        team.setGhost(player.getUUID(), true);
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("ghost.become"));
        SelfWake.onDeath(server, player);
        Haunts.onDied(player);
        server.getPlayerList().broadcastSystemMessage(ghostLine(server, player), false);
        // The dying player is excluded by identity, in case it still passes the living filter at
        // this point.
        long livingCrewmates = living(server).stream().filter(p -> p != player).count();
        String hint = hintFor(server, (int) livingCrewmates);
        if (hint != null) {
            Hints.onOwed(player, hint);
        }
        // Checked last, after the ghost mark is set, so this death can end the run.
        RunOver.check(server);
    }

    /**
     * The chat line announcing a new ghost: the Dawn line when Dawn binds, otherwise the offering and levels needed to wake.
     */
    public static Component ghostLine(MinecraftServer server, ServerPlayer player) {
        if (Dawn.binds(server)) {
            return Component.translatable("dawn.ultimateskyblock.ghost", player.getDisplayName());
        }
        Wake.Offering next = Wake.offeringFor(server, player.getUUID());
        return Component.translatable("message.ultimateskyblock.ghost",
                player.getDisplayName(), next.item().getDefaultInstance().getHoverName(),
                Wake.levelsFor(server, player.getUUID()));
    }

    /**
     * The hint owed to a new ghost, if any, given how many crewmates are still alive.
     */
    public static @Nullable String hintFor(MinecraftServer server, int livingCrewmates) {
        return GhostHints.trigger(livingCrewmates, Dawn.keptWakeOn(), Dawn.binds(server), Pacts.hauntsAllowed(server));
    }

    public static void lock(ServerPlayer ghost) {
        // With no living player, the ghost keeps its current camera; enforce() then sends it to
        // the island.
        List<ServerPlayer> living = living(ghost.level().getServer());
        if (living.isEmpty()) {
            return;
        }
        // Nearest living player in the ghost's level; players in other levels rank last.
        ServerPlayer target = living.stream()
                .min(Comparator.comparingDouble(p -> p.level() == ghost.level() ? p.distanceToSqr(ghost) : Double.MAX_VALUE))
                .orElseThrow();
        follow(ghost, target);
    }

    public static void next(ServerPlayer ghost) {
        List<ServerPlayer> living = new ArrayList<>(living(ghost.level().getServer()));
        if (living.isEmpty()) {
            return;
        }
        // When the camera is not a living player, indexOf gives -1, so (−1 + 1) % size picks the
        // first one.
        int current = living.indexOf(ghost.getCamera());
        follow(ghost, living.get((current + 1) % living.size()));
    }

    /**
     * Ghosts still holding shift since their last switch, so one press moves to the next player only once.
     */
    private static final Set<UUID> SNEAKING = new HashSet<>();

    static void clear() {
        SNEAKING.clear();
        RESEND.clear();
    }

    /**
     * Keeps a ghost's camera on a living player: a fresh shift press switches to the next one, otherwise the ghost is locked
     * to the nearest. Returns false when nobody is alive to watch.
     */
    public static boolean redirect(ServerPlayer ghost) {
        if (living(ghost.level().getServer()).isEmpty()) {
            return false;
        }
        // Shift only cycles while already watching a living teammate; otherwise the ghost is
        // locked to the nearest.
        if (ghost.isShiftKeyDown() && isLivingTeammate(ghost.getCamera())) {
            // add() is true only for the first tick of a press, so holding shift never cycles past
            // one player.
            if (SNEAKING.add(ghost.getUUID())) {
                next(ghost);
            }
            return true;
        }
        lock(ghost);
        return true;
    }

    public static void watch(ServerPlayer ghost, ServerPlayer target) {
        follow(ghost, target);
    }

    /**
     * Set while follow() moves a ghost onto its target.
     */
    private static final ThreadLocal<Boolean> FOLLOWING = ThreadLocal.withInitial(() -> false);
    private static final double WAIT_RADIUS = 16.0;

    /**
     * Whether the current thread is inside follow().
     */
    public static boolean following() {
        return FOLLOWING.get();
    }

    private static void follow(ServerPlayer ghost, ServerPlayer target) {
        // Reset in finally so an exception in teleport or setCamera cannot leave following() stuck
        // true for this thread.
        FOLLOWING.set(true);
        try {
            // Moved only across levels; within one level setCamera alone brings the view to the
            // target.
            if (ghost.level() != target.level()) {
                ghost.teleportTo(target.level(), target.getX(), target.getY(), target.getZ(), Set.of(),
                        target.getYRot(), target.getXRot(), false);
            }
            ghost.setCamera(target);
        } finally {
            FOLLOWING.set(false);
        }
    }

    /**
     * Keeps every online ghost in spectator mode and watching a living teammate in its own level, or waiting at the island
     * when there is nobody to watch. Does nothing once the run is over or there are no ghosts.
     */
    private static void enforce(MinecraftServer server) {
        TeamState team = TeamState.get(server);
        if (team.runOver() || team.ghosts().isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Ghost mark is read directly here; the run-over case is already handled by the early
            // return above.
            if (!team.isGhost(player.getUUID()) || !player.isAlive()) {
                continue;
            }
            if (!player.isSpectator()) {
                player.setGameMode(GameType.SPECTATOR);
            }
            if (Wake.riseKept(player)) {
                continue;
            }
            Entity camera = player.getCamera();
            // A camera in another level counts as lost, so the ghost is moved to the nearest
            // living player.
            if (!isLivingTeammate(camera) || camera.level() != player.level()) {
                lock(player);
            }
            // Re-read after lock(), which leaves the camera on the ghost itself only when nobody
            // is alive.
            if (player.getCamera() == player) {
                wait(player); // nobody alive to watch
            }
        }
    }

    /**
     * Brings a ghost with nobody to watch back to the island when it is in another level or has strayed too far.
     */
    private static void wait(ServerPlayer ghost) {
        MinecraftServer server = ghost.level().getServer();
        BlockPos island = SkyblockState.get(server).island();
        ServerLevel overworld = server.overworld();
        // No saved island means there is nowhere to send the ghost, so it is left where it is.
        if (island == null || (ghost.level() == overworld && ghost.blockPosition().closerThan(island, WAIT_RADIUS))) {
            return;
        }
        // Placed at the block centre and two blocks above the island point, keeping the ghost's
        // facing.
        ghost.teleportTo(overworld, island.getX() + 0.5, island.getY() + 2, island.getZ() + 0.5, Set.of(),
                ghost.getYRot(), ghost.getXRot(), false);
    }

    /**
     * Returns every player's camera to themselves.
     */
    static void freeAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getCamera() != player) {
                player.setCamera(player);
            }
        }
    }

    static void title(ServerPlayer player, Component title, Component subtitle) {
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
    }

    /**
     * A player's display name when online, otherwise the cached profile name, or "?" when unknown.
     */
    public static Component name(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        return online != null
                ? online.getDisplayName()
                : Component.literal(server.services().nameToIdCache().get(id).map(p -> p.name()).orElse("?"));
    }

    public static UUID uuid(String member) {
        return UUID.fromString(member);
    }
}
