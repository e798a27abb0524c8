package no.garnera.ultimateskyblock.client.ledger;

import net.minecraft.util.Util;

import no.garnera.ultimateskyblock.client.sound.UiSounds;

/**
 * The Ledger's UI sounds; also records when the last one was played.
 */
public final class LedgerSounds {
    /** The ledger's actions; each maps by name to a {@link UiSounds.Ui} sound. */
    public enum Ui {
        PAGE_OPEN,
        PAGE_TURN,
        PAGE_CLOSE,
        CONFIRM,
        CANCEL,
        TAB,
        CANT_PAY,
        PAY,
        DENY,
        STAMP,
        REWARD_CLAIM,
        PARCEL_UNWRAP,
        LETTER_OPEN,
        FILE,
        WAITING,
        TOGGLE
    }

    /**
     * Starts far in the past so that before any sound has played, lastAt() reads as long ago
     * rather than as just now.
     */
    private static volatile long lastAt = -1_000_000L;

    private LedgerSounds() {
    }

    /**
     * The timestamp is set before the sound plays. Each constant here must have a constant of the
     * same name in UiSounds.Ui, or valueOf throws IllegalArgumentException.
     */
    public static void play(Ui ui) {
        lastAt = Util.getMillis();
        UiSounds.play(UiSounds.Ui.valueOf(ui.name()));
    }

    public static long lastAt() {
        return lastAt;
    }
}
