package no.garnera.ultimateskyblock.oath;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.skill.Skill;

import org.jspecify.annotations.Nullable;

/**
 * The five Oaths, each keyed to one favoured skill.
 */
public enum Oath {
    DELVER(Skill.MINING),
    FORESTER(Skill.WOODCUTTING),
    GROWER(Skill.FARMING),
    ANGLER(Skill.ANGLING),
    HUNTER(Skill.SLAYING);

    private final Skill favoured;
    private final String id;

    Oath(final Skill favoured) {
        this.favoured = favoured;
        // The id is the name in lowercase using Locale.ROOT, so HUNTER always becomes "hunter"
        // whatever the default locale is, for example a Turkish one.
        this.id = name().toLowerCase(Locale.ROOT);
    }

    /** Lowercase identifier. */
    public String id() { return this.id; }

    /** The skill this Oath favours. */
    public Skill favoured() { return this.favoured; }

    /** Translated display name. */
    public Component displayName() {
        return Component.translatable("oath.ultimateskyblock." + this.id);
    }

    /** Returns the Oath whose {@link #id()} matches {@code id}, or {@code null} if none does. */
    public static @Nullable Oath byId(@Nullable String id) {
        // Null and an empty string both give null without checking each constant; the match after
        // that is exact and case-sensitive.
        if (id == null || id.isEmpty()) return null;
        for (Oath oath : values()) {
            if (oath.id.equals(id)) return oath;
        }
        return null;
    }
}
