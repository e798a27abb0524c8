package no.garnera.ultimateskyblock.fishing;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The two rolls every catch passes through: grade and size.
 */
public final class SpeciesRoll {
    private SpeciesRoll() {
    }

    /**
     * Draws a grade from {@code rolls} dice (at least one), taking the player's
     * pity counters into account.
     */
    public static Grade grade(MinecraftServer server, UUID player, int rolls, RandomSource random) {
        var cfg = SkyblockConfig.get();
        var page = JournalState.get(server).of(player);
        // A rolls value of zero or less still draws once.
        double[] draws = new double[Math.max(1, rolls)];
        for (int i = 0; i < draws.length; i++) draws[i] = random.nextDouble();
        return Grade.byIndex(FishingRules.grade(draws, cfg.gradeWeights, page.sinceTrophy(), page.sinceMythic(), cfg.gradePityTrophy,
                cfg.gradePityMythic));
    }

    /**
     * Draws a size. Grades that are not keepsakes are not measured and get 0.
     */
    public static int size(Species species, Grade grade, RandomSource random) {
        // Keepsake grades alone get a measured size, so 0 means unmeasured.
        if (!grade.keepsake()) return 0;
        // The grade's ordinal is passed on, so reordering Grade constants changes sizes.
        return FishingRules.size(grade.ordinal(), species.minSize(), species.maxSize(), random.nextDouble(), random.nextDouble());
    }
}
