package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.hall.HallRewards;
import no.garnera.ultimateskyblock.network.NotTriedPayload;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Builds the not-tried rows on the server and sends them to the client.
 *
 * The lock backends are the server's own truth, checked here; a name this class does not know counts as open.
 */
public final class NotTriedSync {
    private NotTriedSync() {}

    public static List<NotTried.Row> rows(MinecraftServer server) {
        // Tried marks are server-wide onboarding facts, combined with crew facts for deeds and
        // tried facts.
        Set<String> tried = NotTried.tried(OnboardingFacts.get(server).tried(), CrewFacts.of(server));
        int tier = TeamState.get(server).openTier();
        // def(id) cannot be empty here: rows() passes only ids that came from defs().
        return NotTried.rows(tried, id -> NotTried.lockOpen(NotTried.def(id).orElseThrow().lock(), tier,
                name -> named(server, name)), NotTried.MAX_ROWS);
    }

    static boolean named(MinecraftServer server, String name) {
        return switch (name) {
            // Only these three names map to HallRewards effects; valueOf would throw for any
            // other.
            case "WORKS", "STOREHOUSE", "WAYBARREL" -> HallRewards.has(server, HallRewards.Effect.valueOf(name));
            case "board_at_post" -> HintRequires.boardAtPost(server);
            // Unknown lock names count as open, so a typo shows the row as ready rather than
            // hiding it.
            default -> true;
        };
    }

    /** Sends the current rows to a player whose client can receive them. */
    public static void send(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Skipped off-skyblock and for clients without the payload type, so old clients are not
        // sent an unknown packet.
        if (!SkyblockState.isSkyblock(server) || !ServerPlayNetworking.canSend(player, NotTriedPayload.TYPE)) return;
        List<NotTried.Row> rows = rows(server);
        ServerPlayNetworking.send(player, NotTriedPayload.of(rows));
        Telemetry.note(server, "ui_not_tried", String.valueOf(rows.size()), player);
    }
}
