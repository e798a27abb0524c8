/*
 * Drives the run lifecycle on the server. A tick listener adds up active play time. When a run
 * ends, or a victory advancement is earned, a RunStats snapshot is built and a run-over screen (or
 * a chat summary) is pushed to each player; the ending path also appends the snapshot to runs.json
 * in the game directory. Restarts and abandons go through single in-memory slots: requestRestart
 * issues a token that confirmRestart must match before it expires, and abandon and agree share one
 * Vote that ends the run once every online player has agreed. A server stop clears both slots and
 * the armed abandon asks, and a server start clears the asks again.
 */
package no.garnera.ultimateskyblock.run;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.hardcore.RunOver;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.ConfirmGate;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The run cycle: record finished runs, show the run-over screen when a run ends — by defeat,
 * by victory or by surrender — and restart the world for the next one.
 */
public final class Runs {

    /**
     * Key of the team counter that stats reads as the run's death total.
     */
    public static final String DEATHS = "ultimateskyblock:deaths";

    /** How long a restart confirmation or an abandon vote stays open. */
    private static final int CONFIRM_TICKS = 1200;

    /**
     * value is the hex string carried by the confirm link, expires is an absolute server tick
     * count, and sameSeed is passed on to the archiver or the host client.
     */
    private record Token(String value, boolean sameSeed, long expires) {}

    /**
     * agreed keeps the UUID of everyone who agreed, including players who have since left; agree
     * counts only those still online.
     */
    private record Vote(String token, long expires, java.util.Set<java.util.UUID> agreed) {}

    /**
     * Only one restart offer exists at a time, and each issue call replaces it. A link handed out
     * earlier goes stale as soon as another is issued, for example when a player joins during
     * run-over.
     */
    private static @Nullable Token restart;
    /**
     * The single open abandon vote, or null when none has been started since the last end or stop.
     */
    private static @Nullable Vote abandon;

    private Runs() {}

    /** How long a restart offer shown on the run-over screen stays valid. */
    private static final int RUN_OVER_CONFIRM_TICKS = 12_000;

    /**
     * Hooks the tick, run-end, join and lifecycle listeners; meant to be called once at mod setup.
     */
    public static void register() {
        // Count active time only while someone is online and the run is still going.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on every twentieth tick and then adds 20 ticks, so active time grows only in
            // whole one-second steps while at least one player is online.
            if (server.getTickCount() % 20 != 0 || server.getPlayerList().getPlayers().isEmpty()) return;
            if (!SkyblockState.isSkyblock(server) || TeamState.get(server).runOver()) return;
            SkyblockState.get(server).addActiveTicks(20);
        });
        // RunOver passes the end reason to ended, which records the run and shows the screen.
        RunOver.listen(Runs::ended);
        // A player who joins while the run is over still gets its run-over screen.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> server.execute(() -> {
                    if (SkyblockState.isSkyblock(server) && TeamState.get(server).runOver()) {
                        // current uses ALL_DEAD only as a fallback reason; the last history entry
                        // for the same run wins through reduce((a, b) -> b) when one exists.
                        var current = stats(server, RunStats.ALL_DEAD);
                        // Prefer the run as it was recorded when it ended.
                        var recorded = history().load().stream()
                                .filter(r -> r.sameRun(current)).reduce((a, b) -> b)
                                .orElse(current);
                        // Issuing here replaces any earlier offer. fresh is false, so a client
                        // without the run-over channel gets no chat summary on rejoin.
                        showRunOver(handler.player, recorded,
                                mayRestart(handler.player.createCommandSourceStack())
                                        ? issue(server, false, RUN_OVER_CONFIRM_TICKS).value() : "",
                                false);
                    }
                }));
        // Votes and offers live in memory only: drop them with the server.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> ABANDON_ASK.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            restart = null;
            abandon = null;
            ABANDON_ASK.clear();
        });
    }

    // --- the archive -------------------------------------------------------

    public static Path dir() {
        // Folder in the game directory that holds runs.json and is also passed to NextRun.consume.
        return FabricLoader.getInstance().getGameDir().resolve("ultimateskyblock");
    }

    public static RunHistory history() {
        // A new RunHistory is made on each call, so every load reads the file again.
        return new RunHistory(dir().resolve("runs.json"));
    }

    // --- where the run is, and how to begin one ----------------------------

    public static void begin(MinecraftServer server) {
        // The same timestamp is given to NextRun.consume and stored as the run's start time.
        var now = System.currentTimeMillis();
        var next = NextRun.consume(dir(), now);
        // With a pending NextRun the world continues its series and run number; without one it
        // starts a random UUID series at run 1.
        SkyblockState.get(server).beginRun(
                next != null ? next.series() : java.util.UUID.randomUUID().toString(),
                next != null ? next.run() : 1,
                now);
    }

    /**
     * Snapshot of the current run; the end time is wall-clock now, and endReason is stored exactly
     * as given.
     */
    public static RunStats stats(MinecraftServer server, String endReason) {
        var state = SkyblockState.get(server);
        var team = TeamState.get(server);
        int deaths = (int) team.counter(DEATHS);
        // Revives are summed over all members, each id parsed as a UUID; a member id that is not a
        // UUID string makes UUID.fromString throw.
        int revives = team.members().stream().mapToInt(id -> team.revives(java.util.UUID.fromString(id))).sum();
        return new RunStats(series(server), state.run(), server.getWorldData().getLevelName(),
                server.overworld().getSeed(), team.members().size(), team.lastDawn(),
                state.activeTicks(), team.openTier(),
                Progress.challengesDone(team), team.distinct("codex").size(), deaths, revives,
                endReason, state.startedAt(), System.currentTimeMillis(),
                no.garnera.ultimateskyblock.ambition.Ambitions.glory(server,
                        no.garnera.ultimateskyblock.pact.Pacts.glory(server)),
                RunStats.maxLegacy(),
                no.garnera.ultimateskyblock.hall.HallRewards.complete(server));
    }

    /** The series this world is part of, or a name derived from the world when it has none. */
    public static String series(MinecraftServer server) {
        var series = SkyblockState.get(server).series();
        // A world named "Island" with no stored series gives "world-Island".
        return series.isEmpty() ? "world-" + server.getWorldData().getLevelName() : series;
    }

    /**
     * Returns the history after appending, or, when writing fails, logs the error and returns only
     * this run; the callers here ignore the result.
     */
    private static java.util.List<RunStats> record(RunStats stats) {
        try {
            return history().append(stats);
        } catch (java.io.IOException e) {
            UltimateSkyblock.LOGGER.error("Could not save the run history", e);
            return java.util.List.of(stats);
        }
    }

    private static void ended(MinecraftServer server, String reason) {
        // The stats are recorded before any screen is shown, so showRunOver compares bests against
        // a history that already contains this run.
        var stats = stats(server, reason);
        record(stats);
        Telemetry.note(server, "run_end", reason, null);
        // One token is shared by every player, but only players who pass mayRestart receive it;
        // the others get an empty string.
        var token = issue(server, false, RUN_OVER_CONFIRM_TICKS).value();
        for (var player : server.getPlayerList().getPlayers()) {
            Signals.emit(player.level(), player.blockPosition(),
                    Signals.Tier.MILESTONE, Signals.cue("run.end"));
            showRunOver(player, stats,
                    mayRestart(player.createCommandSourceStack()) ? token : "", true);
        }
    }

    private static void showRunOver(ServerPlayer player, RunStats stats, String token, boolean fresh) {
        // Clients that can receive RunOverPayload get the screen with the keys of the measures
        // this run set a best on. Other clients get the chat summary only when fresh is true.
        var bests = stats.bestsAgainst(history().load());
        if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(
                player, no.garnera.ultimateskyblock.network.RunOverPayload.TYPE)) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                    new no.garnera.ultimateskyblock.network.RunOverPayload(
                            stats, bests.stream().map(RunStats.Measure::key).toList(), token));
        } else if (fresh) {
            player.sendSystemMessage(summary(stats));
        }
    }

    /** A victory counts once per kind per run. */
    public static void victory(MinecraftServer server, String what) {
        if (!SkyblockState.isSkyblock(server) || TeamState.get(server).runOver()) return;
        // addDistinct returns false for a victory kind already counted in this run, so killing the
        // dragon a second time does nothing. This method builds and shows the stats but does not
        // itself append them to the history.
        if (!TeamState.get(server).addDistinct("victories", what)) return;
        no.garnera.ultimateskyblock.trader.VisitorLedger.victory(server);
        no.garnera.ultimateskyblock.progress.Chronicle.victory(server, what);

        // The reason is VICTORY_PREFIX followed by the kind, such as "dragon" or "wither".
        var stats = stats(server, RunStats.VICTORY_PREFIX + what);
        var token = issue(server, false, RUN_OVER_CONFIRM_TICKS).value();
        for (var player : server.getPlayerList().getPlayers()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    no.garnera.ultimateskyblock.place.Signals.sound("toast.challenge"),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            showRunOver(player, stats,
                    mayRestart(player.createCommandSourceStack()) ? token : "", true);
        }
    }

    /** The advancements that count as victories. */
    public static void onCompleted(MinecraftServer server, Identifier advancement) {
        // Only these two advancement paths count as victories; every other path is ignored.
        switch (advancement.getPath()) {
            case "challenges/t5/dragon_slayer" -> victory(server, "dragon");
            case "challenges/t6/withered" -> victory(server, "wither");
            default -> {}
        }
    }

    // --- restart ------------------------------------------------------------

    /** Who may restart the world: a gamemaster-level source or the singleplayer host. */
    public static boolean mayRestart(CommandSourceStack source) {
        // Gamemaster permission is enough on its own; otherwise only the singleplayer owner
        // qualifies, and a source without a player is refused.
        if (source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return true;
        var player = source.getPlayer();
        return player != null && source.getServer().isSingleplayerOwner(player.nameAndId());
    }

    private static Token issue(MinecraftServer server, boolean sameSeed, int ticks) {
        // The mask keeps the random value non-negative. expires is the current tick plus ticks, so
        // at tick 5000 with 1200 the offer lasts through tick 6200.
        var token = new Token(Long.toHexString(server.overworld().getRandom().nextLong() & Long.MAX_VALUE),
                sameSeed, server.getTickCount() + ticks);
        restart = token;
        return token;
    }

    /** Show what would be thrown away, then offer the confirmation link. */
    public static int requestRestart(CommandSourceStack source, boolean sameSeed) {
        var server = source.getServer();
        if (!SkyblockState.isSkyblock(server)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.not_skyblock"));
            return 0;
        }
        if (!mayRestart(source)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.restart_denied"));
            return 0;
        }
        // The command offer lasts CONFIRM_TICKS, which is 1200 ticks or one minute at 20 ticks per
        // second; run-over offers last ten times as long.
        var token = issue(server, sameSeed, CONFIRM_TICKS);
        var stats = stats(server, RunStats.RESTART);

        source.sendSuccess(() -> summary(stats), false);
        // Clicking runs "skyblock restart confirm <token>", and hovering names the next run
        // number, stats.run() + 1.
        var confirm = Component.translatable("message.ultimateskyblock.confirm").withStyle(style -> style
                .withColor(ChatFormatting.RED).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(
                        "skyblock restart confirm " + token.value()))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable(
                        "message.ultimateskyblock.restart_hover", stats.run() + 1))));
        source.sendSuccess(() -> Component.translatable(sameSeed
                ? "message.ultimateskyblock.restart_ask_same" : "message.ultimateskyblock.restart_ask_new",
                stats.run() + 1, confirm), false);
        return 1;
    }

    /** Carry out a confirmed restart. Runs on the server thread. */
    public static int confirmRestart(CommandSourceStack source, String value) {
        var server = source.getServer();
        var token = restart;
        // The offer is stale when there is none, the value differs, or the tick is past expires;
        // the expiry tick itself still counts as valid.
        if (token == null || !token.value().equals(value) || server.getTickCount() > token.expires()) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.restart_stale"));
            return 0;
        }
        // Permission is checked again because anyone holding the token text can type the command.
        if (!mayRestart(source)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.restart_denied"));
            return 0;
        }
        // The offer is cleared before acting, so one token can carry out at most one restart. If a
        // later step fails, a new request is needed.
        restart = null;

        var state = SkyblockState.get(server);
        // A run already marked over is not recorded again here; only a run still in progress gets
        // a RESTART entry.
        if (!TeamState.get(server).runOver()) {
            // A run still in progress is recorded as ended by the restart.
            Telemetry.note(server, "run_end", RunStats.RESTART, null);
            record(stats(server, RunStats.RESTART));
        }
        int nextRun = state.run() + 1;
        // The current seed is always sent along; sameSeed tells the receiver whether to reuse it.
        long seed = server.overworld().getSeed();

        if (server.isDedicatedServer()) {
            // Dedicated server: hand the restart to the archiver, kick everyone and stop.
            try {
                // The archiver request carries the current run number, not nextRun.
                WorldArchiver.request(FabricLoader.getInstance().getGameDir(),
                        new WorldArchiver.Request(series(server), state.run(), token.sameSeed(), seed));
            } catch (java.io.IOException e) {
                UltimateSkyblock.LOGGER.error("Could not ask for a restart", e);
                source.sendFailure(Component.translatable("message.ultimateskyblock.restart_failed"));
                return 0;
            }
            var kick = Component.translatable("message.ultimateskyblock.restart_kick", nextRun);
            // Players are disconnected from a copy of the list, so changes to the live player list
            // cannot disturb the loop.
            for (var player : java.util.List.copyOf(server.getPlayerList().getPlayers())) {
                player.connection.disconnect(kick);
            }
            // halt(false) stops the server without waiting for shutdown to finish.
            server.halt(false);
            return 1;
        }

        // Singleplayer: the host's client starts the next world.
        var host = server.getPlayerList().getPlayers().stream()
                .filter(p -> server.isSingleplayerOwner(p.nameAndId())).findFirst().orElse(null);
        // The restart reaches the host's client only if the host is online and can receive
        // RestartPayload; otherwise the command reports there is no host.
        if (host != null && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(
                host, no.garnera.ultimateskyblock.network.RestartPayload.TYPE)) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(host,
                    new no.garnera.ultimateskyblock.network.RestartPayload(
                            series(server), nextRun, token.sameSeed(), seed));
            return 1;
        }
        source.sendFailure(Component.translatable("message.ultimateskyblock.restart_no_host"));
        return 0;
    }

    // --- shared ---------------------------------------------------------------

    /** The run's figures in one line. */
    public static Component summary(RunStats stats) {
        // The tier is raised to at least 1, so a run with tier 0 still names the
        // tier.ultimateskyblock.1 text.
        return Component.translatable("message.ultimateskyblock.run_summary",
                stats.run(), stats.days(),
                Component.translatable("tier.ultimateskyblock." + Math.max(1, stats.tier())),
                stats.challenges(), stats.codex(), stats.deaths(), stats.revives(),
                RunStats.playTime(stats.playTicks()), glory(stats.glory()));
    }

    /** The run's glory outcome, or nothing when there was no heat and nothing was cleared. */
    private static Component glory(no.garnera.ultimateskyblock.run.Glory glory) {
        // With heat 0 and nothing cleared the result is empty. Otherwise legend wins over cleared,
        // which wins over fell; for example, heat 4 that was cleared but is not a legend gives
        // run_glory.cleared with 4.
        if (glory.heat() <= 0 && !glory.cleared()) return Component.empty();
        return Component.translatable("message.ultimateskyblock.run_glory."
                + (glory.legend() ? "legend" : glory.cleared() ? "cleared" : "fell"), glory.heat());
    }

    // --- abandon --------------------------------------------------------------

    /**
     * Abandon the run early: a vote that everyone currently online must agree to.
     * The run then ends with the reason "abandoned".
     */
    public static int abandon(CommandSourceStack source) {
        // An open vote that has not expired is joined; otherwise a new one is made with a fresh
        // token and a 1200-tick window. Either way the caller's own agreement is cast through
        // agree.
        var server = source.getServer();
        if (!SkyblockState.isSkyblock(server)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.not_skyblock"));
            return 0;
        }
        if (TeamState.get(server).runOver()) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.run_already_over"));
            return 0;
        }
        var vote = abandon;
        if (vote == null || server.getTickCount() > vote.expires()) {
            vote = new Vote(Long.toHexString(server.overworld().getRandom().nextLong() & Long.MAX_VALUE),
                    server.getTickCount() + CONFIRM_TICKS, new java.util.HashSet<>());
            abandon = vote;
        }
        return agree(source, vote.token());
    }

    /** A player has to ask twice within the gate's window before an abandon vote is cast. */
    private static final ConfirmGate ABANDON_ASK = new ConfirmGate(600);

    /**
     * The first click arms the gate and says so; the second casts the abandon vote.
     * Sources without a player go straight to the vote.
     */
    public static int abandonAsk(CommandSourceStack source) {
        var player = source.getPlayer();
        // Sources without a player skip the two-click gate.
        if (player == null) return abandon(source);
        var server = source.getServer();
        if (!SkyblockState.isSkyblock(server)) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.not_skyblock"));
            return 0;
        }
        if (TeamState.get(server).runOver()) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.run_already_over"));
            return 0;
        }
        // click is false on the first click, which arms the gate and shows the overlay, and true
        // on a second click within 600 ticks, which goes on to the vote.
        if (!ABANDON_ASK.click(player.getUUID(), server, server.getTickCount())) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.abandon_ask"));
            return 1;
        }
        return abandon(source);
    }

    /**
     * Drops every armed abandon ask, not just one player's.
     */
    public static void clearAbandonAsk() {
        ABANDON_ASK.clear();
    }

    /** Whether this player's abandon ask is currently armed. */
    public static boolean abandonArmed(MinecraftServer server, java.util.UUID player) {
        return ABANDON_ASK.armed(player, server, server.getTickCount());
    }

    /** Agreements in the open abandon vote, or {@code -1} when none is open. */
    public static int abandonAgreed(MinecraftServer server) {
        var vote = abandon;
        // Returns -1 when there is no vote or it has expired. The count can include players who
        // have since left.
        return vote == null || server.getTickCount() > vote.expires() ? -1 : vote.agreed().size();
    }

    /** One agreement. The run ends once everyone currently online has agreed. */
    public static int agree(CommandSourceStack source, String token) {
        var server = source.getServer();
        var player = source.getPlayer();
        var vote = abandon;
        if (player == null || vote == null || !vote.token().equals(token)
                || server.getTickCount() > vote.expires() || TeamState.get(server).runOver()) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.abandon_stale"));
            return 0;
        }
        // agreed is a set, so the same player agreeing twice counts once.
        vote.agreed().add(player.getUUID());

        var online = server.getPlayerList().getPlayers();
        // Only online players are counted. With three online, two of whom agreed, plus one
        // agreeing player who has left, the count is 2 of 3 and the vote stays open.
        long agreed = online.stream().filter(p -> vote.agreed().contains(p.getUUID())).count();
        if (agreed >= online.size()) {
            // The vote is cleared before the run is ended, so its token cannot be reused.
            abandon = null;
            no.garnera.ultimateskyblock.hardcore.RunOver.end(server, RunStats.ABANDONED);
            return 1;
        }

        // The link runs "skyblock run abandon confirm <token>" with the vote's token.
        var confirm = Component.translatable("message.ultimateskyblock.agree").withStyle(style -> style
                .withColor(ChatFormatting.RED).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand("skyblock run abandon confirm " + vote.token())));
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.abandon_vote",
                player.getDisplayName(), agreed, online.size(), confirm), false);
        return 1;
    }

    // --- list ------------------------------------------------------------------

    public static int list(CommandSourceStack source) {
        // Returns the number of recorded runs, or 0 when the history is empty.
        var runs = history().load();
        if (runs.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.runs_none"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "message.ultimateskyblock.runs_header", runs.size()), false);
        // Shows at most the last ten runs in stored order; with 25 runs that is indices 15 to 24.
        for (var run : runs.subList(Math.max(0, runs.size() - 10), runs.size())) {
            source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.runs_line",
                    run.run(), run.world(), run.days(), run.challenges(), run.codex(), run.deaths(),
                    Component.translatable("message.ultimateskyblock.end_" + run.endReason()),
                    glory(run.glory())), false);
        }
        // Bests are taken over the whole history, not only the ten runs listed.
        var bests = RunHistory.bests(runs);
        source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.runs_bests",
                bests.get(RunStats.Measure.DAYS), bests.get(RunStats.Measure.TIER),
                bests.get(RunStats.Measure.CHALLENGES), bests.get(RunStats.Measure.CODEX),
                bests.get(RunStats.Measure.HEAT)), false);
        return runs.size();
    }
}
