/*
 * Names three ghost haunts and keeps, for each, getters that read its cost, cooldown ticks and
 * range from a SkyblockConfig, so the numbers always come from whatever config object is passed
 * in. Lowercase ids turn constants into strings for keys and commands, and byId turns them back.
 */
package no.garnera.ultimateskyblock.hardcore;

import java.util.Locale;
import java.util.function.ToIntFunction;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/**
 * What a ghost can do to the living, each with its cost, cooldown and range read from the config.
 */
public enum Haunt {
    OMEN(c -> c.hauntOmenCost, c -> c.hauntOmenCooldownTicks, c -> c.hauntOmenRange),
    CHILL(c -> c.hauntChillCost, c -> c.hauntChillCooldownTicks, c -> c.hauntChillRange),
    GUST(c -> c.hauntGustCost, c -> c.hauntGustCooldownTicks, c -> c.hauntGustRange);

    private final ToIntFunction<SkyblockConfig> cost;
    private final ToIntFunction<SkyblockConfig> cooldown;
    private final ToIntFunction<SkyblockConfig> range;

    Haunt(final ToIntFunction<SkyblockConfig> cost, final ToIntFunction<SkyblockConfig> cooldown,
          final ToIntFunction<SkyblockConfig> range) {
        this.cost = cost;
        this.cooldown = cooldown;
        this.range = range;
    }

    /**
     * The lowercase constant name, for example GUST gives "gust"; HauntState builds its cooldown
     * keys from this.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int cost(SkyblockConfig cfg) {
        return cost.applyAsInt(cfg);
    }

    public int cooldownTicks(SkyblockConfig cfg) {
        return cooldown.applyAsInt(cfg);
    }

    public int range(SkyblockConfig cfg) {
        return range.applyAsInt(cfg);
    }

    /**
     * Linear scan over the three constants; the match is exact and case-sensitive, so "Gust" or an
     * unknown id returns null.
     */
    public static @Nullable Haunt byId(String id) {
        for (Haunt haunt : values()) {
            if (haunt.id().equals(id)) {
                return haunt;
            }
        }
        return null;
    }
}
