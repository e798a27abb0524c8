package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Waypoints;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Shows the Hall lamp as a waypoint to the players once the landing is mended.
 */
public final class Waypointing {
    /**
     * LAMP_ID names the Hall lamp's waypoint.
     */
    public static final String LAMP_ID = "hall";
    /**
     * A 24-bit RGB colour with no alpha.
     */
    public static final int LAMP_COLOUR = 0xFFB347;

    private Waypointing() {}

    /** Sync the lamp beam on the player events that can change who sees it. Call once at startup. */
    static void register() {
        // The joiner is passed explicitly in case the player list does not include them yet.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> sync(server, handler.player)));
        // A change of level or a respawn syncs every online player, not just the one who moved.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) ->
                player.level().getServer().execute(() -> sync(player.level().getServer())));
        // Each sync is handed to server.execute, so it runs on the server thread after the event
        // has finished.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                newPlayer.level().getServer().execute(() -> sync(newPlayer.level().getServer())));
    }

    /** Shows the lamp to every online player when it stands and the landing is mended. */
    public static void sync(final MinecraftServer server) {
        sync(server, null);
    }

    /** {@link #sync(MinecraftServer)}, with the joiner added to the players shown to. */
    public static void sync(final MinecraftServer server, final @Nullable ServerPlayer joiner) {
        if (!SkyblockState.isSkyblock(server) || !SkyblockConfig.get().hallEnabled) return;
        final Optional<BlockPos> lamp = HallLamp.at(server);
        // Nothing is shown until the lamp stands and the landing is mended.
        if (lamp.isEmpty()
                || !Hall.mended(server, "landing")) return;
        final ServerLevel overworld = server.overworld();
        final List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        // A joiner already in the list is not added twice.
        if (joiner != null && !players.contains(joiner)) players.add(joiner);
        // With nobody to show it to, Waypoints.show is not called.
        if (players.isEmpty()) return;
        Waypoints.show(overworld, lamp.get(), LAMP_ID, LAMP_COLOUR, players);
    }
}
