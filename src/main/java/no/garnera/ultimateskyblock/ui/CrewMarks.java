/*
 * Every twentieth server tick, on server start and on each player join, a Skyblock server runs a
 * guarded, timed pass that sorts real players into two scoreboard teams whose suffix marks a ghost
 * or an idle player. Each pass creates the teams on demand and asks CrewMarkRules.choose for the
 * wanted mark from ghost status and idle ticks. It moves only players who are in no team or
 * already in one of these two. With the feature flag off, the pass deletes both teams instead;
 * server stop deletes them too.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Scoreboard-team suffix marks for ghost and away players. The teams are removed when the
 *  feature is off and when the server stops. */
public final class CrewMarks {

    public static final String GHOST = "ultimateskyblock_ghost";
    public static final String AWAY = "ultimateskyblock_away";

    public static final String PERF = "ux.crew_marks";

    /** The real idle read, in ticks since the player's last action. */
    public static final Function<ServerPlayer, Long> REAL_IDLE = CrewMarks::realIdle;
    /** Replaceable idle read; defaults to {@link #REAL_IDLE}. */
    public static volatile Function<ServerPlayer, Long> idleOverride = REAL_IDLE;

    private CrewMarks() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs only when the tick count mod 20 is 3, for example on ticks 3, 23 and 43.
            if (server.getTickCount() % 20 != 3) return;
            if (SkyblockState.isSkyblock(server)) pass(server);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (SkyblockState.isSkyblock(server)) pass(server);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (SkyblockState.isSkyblock(server)) pass(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(CrewMarks::clear);
        Leaving.register("crew_marks", player -> {
            Scoreboard board = player.level().getServer().getScoreboard();
            PlayerTeam team = board.getPlayersTeam(player.getScoreboardName());
            // Only our two teams are touched; a leaving player in any other team keeps it.
            if (team != null && isOurs(team)) board.removePlayerFromTeam(player.getScoreboardName(), team);
        });
    }

    @SuppressWarnings("try")
    private static void pass(MinecraftServer server) {
        Features.guard("crew_marks", () -> {
            try (Perf.Timer ignored = Perf.time(PERF)) { tick(server); }
        });
    }

    public static List<String> perfLabels() { return List.of(PERF); }

    private static boolean isOurs(PlayerTeam team) {
        return GHOST.equals(team.getName()) || AWAY.equals(team.getName());
    }

    private static long realIdle(ServerPlayer player) {
        // Milliseconds over 50 give ticks, for example 6000 ms since the last action is 120 ticks.
        return (Util.getMillis() - player.getLastActionTime()) / 50L;
    }

    private static PlayerTeam team(Scoreboard board, String name, String mark, ChatFormatting colour) {
        PlayerTeam team = board.getPlayerTeam(name);
        if (team == null) {
            team = board.addPlayerTeam(name);
            // The suffix is set only when the team is created; an existing team of that name keeps
            // whatever suffix it has.
            team.setPlayerSuffix(Component.literal(" ").append(Component.literal(mark)).withStyle(colour));
        }
        return team;
    }

    static void tick(MinecraftServer server) {
        if (!Features.flag("crew_marks")) { clear(server); return; }
        int awayAfter = SkyblockConfig.get().crewMarkAwayTicks;
        Scoreboard board = server.getScoreboard();
        PlayerTeam ghost = team(board, GHOST, "☠", ChatFormatting.DARK_GRAY);
        PlayerTeam away = team(board, AWAY, "z", ChatFormatting.GRAY);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer) continue;
            String name = p.getScoreboardName();
            PlayerTeam now = board.getPlayersTeam(name);
            // A player holds one team at a time, so anyone in a foreign team is skipped rather
            // than pulled out of it.
            if (now != null && !isOurs(now)) continue;
            PlayerTeam want = switch (CrewMarkRules.choose(Ghosts.isGhost(p),
                    idleOverride.apply(p), awayAfter)) {
                // Any other rule result means no mark.
                case GHOST -> ghost; case AWAY -> away; default -> null;
            };
            // Already in the wanted team, or in none and wanting none: nothing to change.
            if (want == now) continue;
            // Leave the old mark team before joining the new one, for example when an away player
            // becomes a ghost.
            if (now != null) board.removePlayerFromTeam(name, now);
            if (want != null) board.addPlayerToTeam(name, want);
        }
    }

    static void clear(MinecraftServer server) {
        Scoreboard board = server.getScoreboard();
        // Removing a team also drops all of its members, so no per-player cleanup is needed.
        for (String name : new String[] { GHOST, AWAY }) {
            PlayerTeam team = board.getPlayerTeam(name);
            if (team != null) board.removePlayerTeam(team);
        }
    }

    /** Whether either mark team exists on this server's scoreboard. */
    static boolean hasTeams(MinecraftServer server) {
        Scoreboard board = server.getScoreboard();
        return board.getPlayerTeam(GHOST) != null || board.getPlayerTeam(AWAY) != null;
    }
}
