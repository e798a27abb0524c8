package no.garnera.ultimateskyblock.ui;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Hints shown to the player when an event happens, each at most as often as the rules allow.
 * One hint fires per successful {@code on()} call, chosen in table order; an event whose hint
 * could not be delivered is kept as owed for the retry tick.
 *
 * <p>Hints are delivered as a toast through {@link ToastPayload}; clients that cannot receive it
 * get the hint's {@code .line} string through the overlay instead where a fallback exists.
 */
public final class Hints {
    /** Per-player hint state: which hints were shown, done, owed. */
    public static final AttachmentType<HintState> STATE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hints"),
            builder -> builder
                    .persistent(HintState.CODEC)
                    // kept across respawn
                    .copyOnDeath());

    /** Period of the owed-hint retry, in ticks. */
    private static final int RETRY_TICKS = 100;
    /** Limit handed to the hint rules as the last config value. */
    public static final int MAX_OPEN = 3;

    private Hints() {}

    /**
     * Loads the table before the first tick, so a bad table fails at startup and not during play.
     */
    public static void register() {
        table(); // load the hint table up front
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Only every RETRY_TICKS ticks (every 100th, about five seconds at 20 ticks per
            // second), and never outside a Skyblock world.
            if (server.getTickCount() % RETRY_TICKS != 0 || !SkyblockState.isSkyblock(server)) return;
            try (var t = Perf.time("hints.retry")) {
                for (var player : server.getPlayerList().getPlayers()) {
                    // Players with nothing owed are skipped, so the retry costs little when most
                    // players are settled.
                    if (!player.getAttachedOrElse(STATE, HintState.EMPTY).owed().isEmpty()) retry(player);
                }
            }
        });
    }

    /**
     * Tries to show a hint for {@code eventId} and settles the event once nothing is left to tell.
     * When no hint could be offered but one is still pending, a client without toast support gets
     * the hint's line through the overlay queue (returns true); otherwise the event is recorded as
     * owed for the retry tick.
     */
    public static boolean onOwed(ServerPlayer player, String eventId) {
        // A shown hint may still leave later hints for the same event untold; the event is settled
        // only when none remain.
        if (on(player, eventId)) {
            settleIfTold(player, eventId);
            return true;
        }
        if (SkyblockState.isSkyblock(player.level().getServer()) && config().enabled()) {
            HintDef beat = pending(player.getAttachedOrElse(STATE, HintState.EMPTY), eventId);
            // Nothing untold answers this event, so there is nothing to owe or fall back to.
            if (beat == null) return false;
            // Without the toast channel, offer() always refuses, so owing would retry forever; the
            // overlay line is sent instead and the event is not owed.
            if (!ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
                Overlay.sendQueued(player, Component.translatable(
                        "hint.ultimateskyblock." + beat.id() + ".line",
                        beat.keys().stream().map(Component::keybind).toArray()));
                return true;
            }
            // State is read again because on() may have written it.
            HintState state = player.getAttachedOrElse(STATE, HintState.EMPTY);
            player.setAttached(STATE, state.owing(eventId));
            return false;
        }
        return false;
    }

    /**
     * Works through the player's owed events: ghost events are dropped once the player is no
     * longer a ghost, pending hints are offered again, and events with nothing left to tell are
     * settled.
     */
    public static void retry(ServerPlayer player) {
        // owed() is read once; settle() writes a new state, and the loop keeps walking the list it
        // read first.
        for (String eventId : player.getAttachedOrElse(STATE, HintState.EMPTY).owed()) {
            // Ghost-only events go stale when the player is no longer a ghost, so they are dropped
            // untold.
            if (eventId.startsWith("became_ghost") && !Ghosts.isGhost(player)) {
                settle(player, eventId);
                continue;
            }
            if (pending(player.getAttachedOrElse(STATE, HintState.EMPTY), eventId) != null) on(player, eventId);
            // Runs whether or not the offer worked; the event stays owed while any hint for it is
            // still untold.
            settleIfTold(player, eventId);
        }
    }

    /** The first not yet told hint in {@code state} that answers {@code eventId}, in table order. */
    private static HintDef pending(HintState state, String eventId) {
        for (HintDef beat : table().values()) {
            if (beat.trigger().equals(eventId) && !state.told(beat.id())) return beat;
        }
        return null;
    }

    private static void settleIfTold(ServerPlayer player, String eventId) {
        if (pending(player.getAttachedOrElse(STATE, HintState.EMPTY), eventId) == null) settle(player, eventId);
    }

    /**
     * Writes only when the event is actually owed, so an unowed event leaves the attachment
     * untouched.
     */
    private static void settle(ServerPlayer player, String eventId) {
        HintState state = player.getAttachedOrElse(STATE, HintState.EMPTY);
        if (state.owed().contains(eventId)) player.setAttached(STATE, state.settled(eventId));
    }

    /**
     * Tries a hint for {@code eventId}; when none can be offered, sends the line of the first hint
     * for that event through the overlay. The owed list is not touched here.
     */
    public static boolean urgent(ServerPlayer player, String eventId) {
        if (!SkyblockState.isSkyblock(player.level().getServer()) || !config().enabled()) return false;
        // Unlike onOwed, this falls back to the first hint even when it was already told, and
        // never owes.
        if (on(player, eventId)) return true;
        HintDef beat = firstFor(eventId);
        return beat != null && Overlay.send(player, Component.translatable(
                "hint.ultimateskyblock." + beat.id() + ".line",
                beat.keys().stream().map(Component::keybind).toArray()));
    }

    /** The first hint in table order triggered by {@code eventId}, told or not. */
    private static HintDef firstFor(String eventId) {
        for (HintDef beat : table().values()) {
            if (beat.trigger().equals(eventId)) return beat;
        }
        return null;
    }

    /** The hint table, keyed by hint id. */
    public static Map<String, HintDef> table() {
        return HintTable.get();
    }

    /** The current config values as plain values for the hint rules. */
    static HintRules.Config config() {
        SkyblockConfig c = SkyblockConfig.get();
        // MAX_OPEN goes last, after the five config values, in the order HintRules.Config expects.
        return new HintRules.Config(c.hintsEnabled, c.hintGapTicks, c.hintMaxShows, c.hintRepeatAfterTicks, c.hintsPerHour, MAX_OPEN);
    }

    /** Offers the first hint triggered by {@code eventId} that may be offered; true if one was shown. */
    public static boolean on(ServerPlayer player, String eventId) {
        HintState state = player.getAttachedOrElse(STATE, HintState.EMPTY);
        // Table order decides which hint wins when several share a trigger; the first that shows
        // ends the loop.
        for (HintDef beat : table().values()) {
            if (!beat.trigger().equals(eventId)
                    || !OnboardingRules.mayOfferForBeat(state, table(), beat.id())) continue;
            if (offer(player, beat.id())) return true;
        }
        return false;
    }

    /** Whether a hint was already told to the player. */
    public static boolean told(ServerPlayer player, String hintId) {
        return player.getAttachedOrElse(STATE, HintState.EMPTY).told(hintId);
    }

    /**
     * Tries to show one hint as a toast; true only when it was sent. The hint is recorded as shown
     * before the packet goes out.
     */
    public static boolean offer(ServerPlayer player, String hintId) {
        HintDef hint = table().get(hintId);
        MinecraftServer server = player.level().getServer();
        // An unknown id, a non-Skyblock world, or a spectating or dead non-ghost player gets no
        // hint.
        if (hint == null || !SkyblockState.isSkyblock(server)
                // ghosts may receive hints even while spectating or dead
                || ((player.isSpectator() || !player.isAlive()) && !Ghosts.isGhost(player))) return false;
        HintState state = player.getAttachedOrElse(STATE, HintState.EMPTY);
        long now = player.level().getGameTime();
        if (OnboardingRules.quiet(state, now)
                || !HintRules.mayShow(state, hintId, now, config(),
                        requires -> no.garnera.ultimateskyblock.ui.HintRequires.test(player, requires))) return false;
        // Checked after the rules and before the state write, so a client that cannot receive
        // toasts is never marked as shown.
        if (!ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) return false;
        // The shown record is written before the send, so the rules count this show even if the
        // packet is lost.
        player.setAttached(STATE, state.shown(hintId, now));
        Object[] keys = hint.keys().stream().map(Component::keybind).toArray();
        ServerPlayNetworking.send(player, new ToastPayload(
                ToastPayload.Kind.DISCOVERY,
                ToastPayload.Sound.NONE,
                new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(Identifier.parse(hint.icon()))),
                Component.translatable("hint.ultimateskyblock." + hintId + ".title"),
                Component.translatable("hint.ultimateskyblock." + hintId + ".line", keys)));
        Telemetry.note(server, "ui_hint", hintId, player);
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.MINOR, Signals.cue("hint.show"));
        return true;
    }

    /**
     * A deed was performed: records it in the onboarding facts and marks the hints it completes
     * as done. Owed events are not settled here.
     */
    public static void deed(ServerPlayer player, String eventId) {
        MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server)) return;
        // Onboarding facts are recorded even when no hint state changes.
        OnboardingFacts.deed(server, eventId);
        for (String system : NotTried.triedBy(eventId)) OnboardingFacts.markTried(server, system);
        HintState before = player.getAttachedOrElse(STATE, HintState.EMPTY);
        HintState after = HintTable.afterDeed(before, table().values(), eventId);
        // Identity check: afterDeed is taken to return the same object when nothing changed, so no
        // write and no telemetry.
        if (after == before) {
            return;
        }
        // telemetry for hints that were shown and are now done
        for (HintDef beat : table().values()) {
            // Only hints that were shown and not already done report completion, so a deed done
            // before its hint was seen logs nothing.
            if (beat.deed().equals(eventId) && before.shows().containsKey(beat.id()) && !before.done().contains(beat.id())) {
                Telemetry.note(server, "ui_hint_done", beat.id(), player);
            }
        }
        // Written after the telemetry loop, which still needs the before state.
        player.setAttached(STATE, after);
    }

    /** Marks the given hints as completed. */
    public static void credit(ServerPlayer player, Set<String> hintIds) {
        // An empty set or a non-Skyblock world leaves the attachment as it is.
        if (hintIds.isEmpty() || !SkyblockState.isSkyblock(player.level().getServer())) return;
        HintState updated = player.getAttachedOrElse(STATE, HintState.EMPTY);
        for (String id : hintIds) updated = updated.completed(id);
        player.setAttached(STATE, updated);
    }

    /** Resets the player's hint state, so hints can show again. */
    public static void reset(ServerPlayer player) {
        // A player with no hint state gets none created by a reset.
        if (player.hasAttached(STATE)) {
            player.setAttached(STATE, player.getAttachedOrElse(STATE, HintState.EMPTY).hintsReset());
        }
    }

    /**
     * Records the first sighting of a boss and syncs the boss odds; returns false if the boss was
     * already seen.
     */
    public static boolean sawBoss(ServerPlayer player, String bossId) {
        HintState state = player.getAttachedOrElse(STATE, HintState.EMPTY);
        if (state.bossesSeen().contains(bossId)) return false;
        player.setAttached(STATE, state.sawBoss(bossId));
        // Sync is sent only on a first sighting; repeats return before any write or packet.
        BossOddsSync.send(player);
        return true;
    }
}
