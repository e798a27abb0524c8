/*
 * Plays interface sounds through the client's sound manager. Each Ui constant names a sound id,
 * Sfx turns it into a sound event at play time, and the UI sound instance is built at the
 * requested pitch with volume fixed at 1.0.
 */
package no.garnera.ultimateskyblock.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import no.garnera.ultimateskyblock.sound.Sfx;

/** Interface sounds. Every value is a sound id resolved through {@link Sfx}. */
public final class UiSounds {

    /**
     * Constants store only the id string, so the event is looked up again on every play.
     */
    public enum Ui {
        PAGE_OPEN("ui.page_open"),
        PAGE_TURN("ui.page_turn"),
        PAGE_CLOSE("ui.page_close"),
        CONFIRM("ui.confirm"),
        CANCEL("ui.cancel"),
        /** Switching between tabs. */
        TAB("ui.tab"),

        CANT_PAY("ui.cant_pay"),
        PAY("ui.pay"),
        DENY("ui.deny"),
        STAMP("ui.stamp"),

        REWARD_CLAIM("ui.reward_claim"),
        PARCEL_UNWRAP("ui.parcel_unwrap"),
        LETTER_OPEN("ui.letter_open"),
        FILE("ui.file"),
        WAITING("ui.waiting"),
        /** Flipping a setting. */
        TOGGLE("ui.toggle");

        private final String id;

        Ui(final String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    private UiSounds() {
    }

    /**
     * Pitch 1.0 plays the sound unshifted.
     */
    public static void play(final Ui sound) {
        play(sound, 1.0F);
    }

    /** Plays the sound at the given pitch. */
    public static void play(final Ui sound, final float pitch) {
        // forUI takes pitch before volume, so only pitch varies between calls.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(Sfx.event(sound.id()), pitch, 1.0F));
    }

    /**
     * Only some constants have a shorthand; TAB, PAY, DENY, STAMP, FILE, WAITING and TOGGLE are
     * played through play(Ui) directly.
     */
    public static void pageOpen() {
        play(Ui.PAGE_OPEN);
    }

    public static void pageTurn() {
        play(Ui.PAGE_TURN);
    }

    public static void pageClose() {
        play(Ui.PAGE_CLOSE);
    }

    public static void confirm() {
        play(Ui.CONFIRM);
    }

    public static void cancel() {
        play(Ui.CANCEL);
    }

    public static void cantPay() {
        play(Ui.CANT_PAY);
    }

    public static void rewardClaim() {
        play(Ui.REWARD_CLAIM);
    }

    public static void parcelUnwrap() {
        play(Ui.PARCEL_UNWRAP);
    }

    public static void letterOpen() {
        play(Ui.LETTER_OPEN);
    }
}
