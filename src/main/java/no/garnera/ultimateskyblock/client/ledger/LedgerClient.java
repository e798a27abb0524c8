package no.garnera.ultimateskyblock.client.ledger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

import no.garnera.ultimateskyblock.network.PageClosePayload;
import no.garnera.ultimateskyblock.network.PagePayload;
import no.garnera.ultimateskyblock.network.UiSoundPayload;
import no.garnera.ultimateskyblock.network.WaitingPayload;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageModel;

/** Client side of the ledger: receives pages, closes and sounds, and tracks the waiting count. */
public final class LedgerClient {

    /** How long page sounds stay quiet after the server asked for a sound. */
    private static final long MOMENT_MILLIS = 600L;

    /** Minimum time between two waiting sounds. */
    private static final long NUDGE_MILLIS = 60_000L;

    /**
     * Volatile because the receivers may run off the render thread while waiting() is read from
     * screens.
     */
    private static volatile int waiting;
    private static volatile boolean waitingKnown;
    // Far enough in the past that the first arrival of a session may ring.
    private static volatile long nudgedAt = -NUDGE_MILLIS;

    /**
     * When the server last asked for a sound. Initialised far enough in the past that the first
     * page of a session is never quiet.
     */
    private static volatile long momentAt = -MOMENT_MILLIS;

    private LedgerClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PagePayload.TYPE,
                (payload, context) -> show(context.client(), payload.model()));
        ClientPlayNetworking.registerGlobalReceiver(PageClosePayload.TYPE,
                (payload, context) -> {
                    Screen screen = context.client().gui.screen();
                    // A token of 0 closes any ledger page, any other only the page carrying it.
                    if (screen instanceof LedgerScreen ledger
                            && (payload.token() == 0 || ledger.model().token() == payload.token())) {
                        ledger.closeQuietly();
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(WaitingPayload.TYPE,
                (payload, context) -> {
                    int before = waiting;
                    // A negative count from the server is treated as zero.
                    waiting = Math.max(0, payload.count());
                    // nudgedAt is passed in rather than read inside nudge so the rule stays
                    // testable with plain numbers.
                    if (nudge(waitingKnown, before, waiting, Util.getMillis(), nudgedAt)) {
                        nudgedAt = Util.getMillis();
                        LedgerSounds.play(LedgerSounds.Ui.WAITING);
                    }
                    // The first report of a session only sets the baseline.
                    waitingKnown = true;
                });
        ClientPlayNetworking.registerGlobalReceiver(UiSoundPayload.TYPE,
                (payload, context) -> {
                    long now = Util.getMillis();
                    // Skipped when a ledger sound played within the moment.
                    boolean stilled = now - LedgerSounds.lastAt() < MOMENT_MILLIS;
                    // Marked either way, so page sounds right after stay quiet.
                    momentAt = now;
                    if (!stilled) {
                        // The server's sound name must match a constant in Ui; an unknown name
                        // throws from valueOf.
                        LedgerSounds.play(LedgerSounds.Ui.valueOf(payload.sound().name()));
                    }
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Resetting known makes the first report of the next session set the baseline instead
            // of ringing.
            waiting = 0;
            waitingKnown = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> LedgerSprites.refresh());
    }

    /**
     * True when a waiting report should ring: the count is known, it rose, and the last ring is at
     * least {@link #NUDGE_MILLIS} old.
     */
    public static boolean nudge(boolean known, int before, int now, long now_ms, long last) {
        return known && now > before && now_ms - last >= NUDGE_MILLIS;
    }

    /** True when {@code now} falls within {@link #MOMENT_MILLIS} after {@code lastMoment}. */
    public static boolean quiet(long now, long lastMoment) {
        // A negative difference, a moment stamped after now, is never quiet.
        return now - lastMoment >= 0 && now - lastMoment < MOMENT_MILLIS;
    }

    /** The last waiting count the server reported. */
    public static int waiting() {
        return waiting;
    }

    /**
     * Shows the page, updating an open ledger screen in place (the guide, whose buttons turn its own
     * pages, gives way to a new one). A changed page plays the letter, tab or page-open sound, unless
     * the server just asked for a sound.
     */
    public static void show(Minecraft client, PageModel model) {
        boolean letter = model.blocks().stream().anyMatch(block -> block instanceof PageBlock.Letter);
        if (client.gui.screen() instanceof LedgerScreen ledger && !(ledger instanceof GuideScreen)) {
            // Titles are compared by their text, so a rebuilt but equal title doesn't count as a
            // turn.
            boolean turned = !model.kind().equals(ledger.model().kind())
                    || !model.title().getString().equals(ledger.model().title().getString());
            // Same non-empty place with a new kind or title is a tab switch within that place,
            // played as the tab sound.
            boolean swapped = !model.place().isEmpty() && model.place().equals(ledger.model().place());
            // The model is read for turned and swapped before update replaces it.
            ledger.update(model);
            if (turned && !quiet(Util.getMillis(), momentAt)) {
                LedgerSounds.play(letter ? LedgerSounds.Ui.LETTER_OPEN
                        : swapped ? LedgerSounds.Ui.TAB : LedgerSounds.Ui.PAGE_OPEN);
            }
        } else {
            client.gui.setScreen(new LedgerScreen(model));
            if (!quiet(Util.getMillis(), momentAt)) {
                LedgerSounds.play(letter ? LedgerSounds.Ui.LETTER_OPEN : LedgerSounds.Ui.PAGE_OPEN);
            }
        }
    }
}
