package no.garnera.ultimateskyblock.bestiary;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/** How common a mob is; each bracket has its own rank thresholds. */
public enum Bracket {
    SWARM,
    COMMON,
    SCARCE,
    RARE,
    LEGEND;

    /**
     * Lower-case name used as the saved id and in translation keys.
     */
    private final String id = name().toLowerCase(Locale.ROOT);

    public String id() {
        return id;
    }

    /** The bracket's kill thresholds, from the live config. */
    public int[] thresholds() {
        return thresholds(SkyblockConfig.get());
    }

    /** The bracket's kill thresholds from the given config. */
    public int[] thresholds(SkyblockConfig cfg) {
        return switch (this) {
            case SWARM -> cfg.bestiarySwarm;
            case COMMON -> cfg.bestiaryCommon;
            case SCARCE -> cfg.bestiaryScarce;
            case RARE -> cfg.bestiaryRare;
            case LEGEND -> cfg.bestiaryLegend;
        };
    }

    public Component displayName() {
        return Component.translatable("bestiary.ultimateskyblock.bracket." + id);
    }

    public static @Nullable Bracket byId(String id) {
        for (Bracket bracket : values()) {
            if (bracket.id.equals(id)) return bracket;
        }
        return null;
    }

    /**
     * Any out-of-range index, such as a bad network value, falls back to COMMON.
     */
    public static Bracket byIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : COMMON;
    }
}
