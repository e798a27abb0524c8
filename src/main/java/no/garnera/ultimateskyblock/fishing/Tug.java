package no.garnera.ultimateskyblock.fishing;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The kind of fight a void bite puts up, shown by the bobber, its particles and its sound
 * ({@link Tugs}, {@link FishingSounds}).
 */
public enum Tug {
    /**
     * The ordinal is sent in TugPayload and is the bit JournalState saves hints and reels under,
     * so the order must stay fixed and the count under 32.
     */
    FLICK,
    PLUNGE,
    RUN,
    DRAG,
    THRASH,
    RISE;

    /**
     * Computed once per constant. Locale.ROOT keeps the lower-casing the same whatever the
     * server's locale is.
     */
    private final String id = name().toLowerCase(Locale.ROOT);

    /** The lower-case id used in hint and message keys, e.g. "rise". */
    public String id() {
        return id;
    }

    public Component displayName() {
        // For RISE the key is "tug.ultimateskyblock.rise".
        return Component.translatable("tug.ultimateskyblock." + id);
    }

    /** Any out-of-range index, such as a bad network value, falls back to FLICK. */
    public static Tug byIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : FLICK;
    }
}
