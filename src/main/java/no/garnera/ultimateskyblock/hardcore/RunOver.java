package no.garnera.ultimateskyblock.hardcore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.RunStats;
import no.garnera.ultimateskyblock.team.TeamState;

/**
 * The one site that ends a run: once nobody on the team can still act, the run is marked over,
 * everyone is told, ghosts are released and listeners are notified.
 */
public final class RunOver {
    /**
     * Listeners are kept for the life of the process and called in the order they were registered.
     */
    private static final List<BiConsumer<MinecraftServer, String>> LISTENERS = new ArrayList<>();

    private RunOver() {}

    /** Register interest in the run ending; the listener receives the reason. */
    public static void listen(BiConsumer<MinecraftServer, String> listener) {
        LISTENERS.add(listener);
    }

    /** Ends the run with "all_dead" if nobody is left alive. */
    public static void check(MinecraftServer server) {
        TeamState team = TeamState.get(server);
        if (team.runOver()) return;
        // Dawn.binds picks whether kept wakes are ignored when deciding that nobody is left.
        if (!anyoneAlive(team, Dawn.binds(server))) end(server, RunStats.ALL_DEAD);
    }

    /** True while any member is not a ghost, or is a ghost with a kept wake. */
    public static boolean anyoneAlive(TeamState team) {
        return anyoneAlive(team, false);
    }

    /** As above, but with {@code noWakes} kept wakes do not count. */
    public static boolean anyoneAlive(TeamState team, boolean noWakes) {
        // By operator precedence, a member counts as alive if not a ghost, or if wakes count and
        // they keep one.
        return team.members().stream().anyMatch(m -> !team.ghosts().contains(m)
                || !noWakes && team.keptWake(Ghosts.uuid(m)).isPresent());
    }

    /** End the run once, idempotently, however many deaths reach it first. */
    public static void end(MinecraftServer server, String why) {
        TeamState team = TeamState.get(server);
        if (team.runOver()) return;
        // The flag is set before any notification, so a re-entrant end or check from a listener
        // returns at once.
        team.setRunOver(true);

        long days = team.lastDawn();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Ghosts.title(player, Component.translatable("title.ultimateskyblock.run_over"),
                    Component.translatable("title.ultimateskyblock.run_over_sub", days));
        }
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.run_over", days,
                Progress.challengesDone(team), team.distinct("codex").size()), false);

        // Release all ghosts.
        Ghosts.freeAll(server);
        for (BiConsumer<MinecraftServer, String> listener : LISTENERS) {
            listener.accept(server, why);
        }
    }
}
