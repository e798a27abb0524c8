package no.garnera.ultimateskyblock.skill;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.FieldText;

import org.jspecify.annotations.Nullable;

/**
 * One capstone tool perk per skill, unlocked at the configured capstone level and
 * fuelled by charges earned in that skill.
 */
public enum Capstone {
    /**
     * Each skill maps to exactly one capstone; of() depends on that to find one.
     */
    OVERDRIVE(Skill.MINING),
    TIMBER(Skill.WOODCUTTING),
    HARVEST_FESTIVAL(Skill.FARMING),
    TIDE_CALLER(Skill.ANGLING),
    REAPING_ARC(Skill.SLAYING);

    /** The skill level a capstone unlocks at (configured). */
    public static int level() { return SkyblockConfig.get().skillCapstoneLevel; }

    private final Skill skill;
    private final String id;

    Capstone(final Skill skill) {
        this.skill = skill;
        // Lower-cased constant name, e.g. HARVEST_FESTIVAL gives "harvest_festival", used in
        // translation keys.
        this.id = name().toLowerCase(Locale.ROOT);
    }

    public Skill skill() {
        return this.skill;
    }

    /** Locale/sound id. */
    public String id() {
        return this.id;
    }

    /**
     * Skill units per charge — from {@link SkyblockConfig#capstoneCharge}, indexed by skill.
     * Missing/short config → 1: an unknown rate must not silently stop a skill charging.
     */
    public int units() {
        final int[] charge = SkyblockConfig.get().capstoneCharge;
        // The config array is indexed by Skill ordinal, so reordering Skill shifts which rate each
        // skill reads.
        final int i = this.skill.ordinal();
        // Values of 0 or below also become 1, so a charge never costs zero units and minting can't
        // loop forever.
        return Math.max(1, i < charge.length ? charge[i] : 1);
    }

    public Component displayName() {
        return Component.translatable("capstone.ultimateskyblock." + this.id);
    }

    /** "What it does" text. */
    public Component description() {
        return Component.literal(PerkText.render(FieldText.text(
                Component.translatable("capstone.ultimateskyblock." + this.id + ".desc"))));
    }

    public Component wins() {
        return Component.translatable("capstone.ultimateskyblock." + this.id + ".wins");
    }

    public static Capstone of(final Skill skill) {
        for (final Capstone capstone : values()) {
            if (capstone.skill == skill) return capstone;
        }
        // Only reached if a Skill has no capstone.
        throw new IllegalArgumentException("no capstone for " + skill);
    }

    /* ------------------------------------------------------------------
     * Tool gating
     * ------------------------------------------------------------------ */

    /**
     * The capstone a held tool maps to, or null for any other item. An axe maps to Timber
     * when {@code axeGrows}, otherwise to Reaping Arc.
     */
    public static @Nullable Capstone forTool(final ItemStack held, final boolean axeGrows) {
        // Order matters: a tool tagged as several kinds takes the first match.
        if (held.is(ItemTags.PICKAXES)) return Capstone.OVERDRIVE;
        if (held.is(ItemTags.HOES)) return Capstone.HARVEST_FESTIVAL;
        if (held.getItem() instanceof FishingRodItem) return Capstone.TIDE_CALLER;
        // Axes are shared by Woodcutting and Slaying; the caller decides which via axeGrows.
        if (held.is(ItemTags.AXES)) return axeGrows ? Capstone.TIMBER : Capstone.REAPING_ARC;
        if (held.is(ItemTags.SWORDS) || held.is(ItemTags.SPEARS) || held.is(Items.MACE)) return Capstone.REAPING_ARC;
        return null;
    }
}
