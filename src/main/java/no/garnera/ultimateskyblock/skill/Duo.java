package no.garnera.ultimateskyblock.skill;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The DUO SYNERGIES: pairs of perks that light when the party holds both, one player near
 * another (see {@link Duos}). A {@link #retired} pair is one whose perk was retired.
 */
public enum Duo {
    WOODPILE(Perk.STONE_CACHE, Perk.GROVE_FELL),
    DIG_AND_SOW(Perk.HAMMER, Perk.BROAD_HAND),
    GLASS_LINE(Perk.SMELTING_TOUCH, Perk.EARTHCALLER),
    GRUB_RUN(Perk.FELLER, Perk.LET_IT_RUN),
    SEED_CHUM(Perk.REAP, Perk.CHUM),
    FISH_FRY(Perk.HEARTH_COOK, Perk.TWIN_HOOK),
    /**
     * A perk may appear in more than one duo. Code that looks up a duo by perk must expect several
     * matches.
     */
    CATCH_AND_RELEASE(Perk.NIGHT_LINE, Perk.VOID_SHOVE),
    WELCOME_PARTY(Perk.NIGHT_LINE, Perk.EXECUTIONER);

    private final Perk first;
    private final Perk second;
    /**
     * The id is the lowercase constant name, used as the translation key. Renaming a constant
     * changes its keys.
     */
    private final String id = name().toLowerCase(Locale.ROOT);

    Duo(Perk first, Perk second) {
        this.first = first;
        this.second = second;
    }

    public Perk first() {
        return first;
    }

    public Perk second() {
        return second;
    }

    public String id() {
        return id;
    }

    /** True when either perk of the pair is retired. */
    public boolean retired() {
        return first.retired() || second.retired();
    }

    public boolean has(Perk perk) {
        return first == perk || second == perk;
    }

    /** The other perk. Only meaningful when {@link #has} is true for {@code perk}. */
    public Perk other(Perk perk) {
        // Any perk other than the first returns the first. A perk outside the pair silently gets
        // the first back.
        return perk == first ? second : first;
    }

    public Component displayName() {
        return Component.translatable("duo.ultimateskyblock." + id);
    }

    public Component description() {
        return Component.translatable("duo.ultimateskyblock." + id + ".desc");
    }
}
