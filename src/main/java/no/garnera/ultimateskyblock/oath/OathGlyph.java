/*
 * Pairs each glyph with the oath it shows, and serializes each one by its lowercased constant
 * name.
 */
package no.garnera.ultimateskyblock.oath;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jspecify.annotations.Nullable;

/**
 * The glyph shown for an oath; {@code NONE} and {@code WARDEN} belong to no oath.
 */
public enum OathGlyph implements StringRepresentable {
    NONE(null), DELVER(Oath.DELVER), FORESTER(Oath.FORESTER), GROWER(Oath.GROWER),
    ANGLER(Oath.ANGLER), HUNTER(Oath.HUNTER), WARDEN(null);

    private final @Nullable Oath oath;

    OathGlyph(final @Nullable Oath oath) {
        this.oath = oath;
    }

    public @Nullable Oath oath() {
        return oath;
    }

    public static OathGlyph of(Oath oath) {
        // Compares by identity in declaration order. A null oath therefore matches NONE before
        // WARDEN, so of never returns WARDEN.
        for (OathGlyph g : values()) if (g.oath == oath) return g;
        return NONE;
    }

    @Override
    public String getSerializedName() {
        // Renaming a constant changes the stored name.
        return name().toLowerCase(Locale.ROOT);
    }
}
