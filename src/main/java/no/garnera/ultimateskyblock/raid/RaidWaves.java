package no.garnera.ultimateskyblock.raid;

import no.garnera.ultimateskyblock.team.CrewScale;

/**
 * The raid wave table, computed without a world.
 *
 * Per wave: pillagers, vindicators, ravagers, evokers, witches. Counts scale by {@link CrewScale}
 * for the crew size (when enabled) and by the omen level.
 */
public final class RaidWaves {

    public record Counts(int pillagers, int vindicators, int ravagers, int evokers, int witches) {
        public int total() {
            return pillagers + vindicators + ravagers + evokers + witches;
        }
    }

    private RaidWaves() {
    }

    /** The waves available: the length of the shortest config table. */
    public static int waveCount(no.garnera.ultimateskyblock.SkyblockConfig cfg) {
        // A wave index must stay below this value, or counts() reads past the end of the shortest
        // table.
        return Math.min(Math.min(cfg.raidWavePillagers.length, cfg.raidWaveVindicators.length),
                Math.min(Math.min(cfg.raidWaveRavagers.length, cfg.raidWaveEvokers.length),
                        cfg.raidWaveWitches.length));
    }

    public static Counts counts(no.garnera.ultimateskyblock.SkyblockConfig cfg, int crew, int omenLevel, int wave) {
        double crewFactor = cfg.crewscaleEnabled ? CrewScale.factor(cfg.raidCrewFactor, crew) : 1.0;
        // An omen level of 0 or below counts as 1, so only levels above 1 add steps; for example,
        // a 10% step at level 3 gives 1.2 times the crew factor.
        double factor = crewFactor * (1.0 + cfg.raidOmenStepPercent / 100.0 * (Math.max(1, omenLevel) - 1));
        return new Counts(
                scale(cfg.raidWavePillagers[wave], factor),
                scale(cfg.raidWaveVindicators[wave], factor),
                scale(cfg.raidWaveRavagers[wave], factor),
                scale(cfg.raidWaveEvokers[wave], factor),
                scale(cfg.raidWaveWitches[wave], factor));
    }

    /** A zero stays zero; any type that is present keeps at least one. */
    private static int scale(int base, double factor) {
        // The 1e-9 keeps float error from rounding an exact product up; for example, 3 × 1.2 =
        // 3.5999… becomes 4, while an exact 4.0000000001 stays 4.
        return base <= 0 ? 0 : Math.max(1, (int) Math.ceil(base * factor - 1e-9));
    }
}
