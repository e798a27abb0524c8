package no.garnera.ultimateskyblock.oath;

import no.garnera.ultimateskyblock.ambition.StepRules;

public final class OathPathRules {
    /** Oath skill level at which the path fork opens. */
    public static final int FORK_LEVEL = 13;
    /** Ticks between path evaluations for one player. */
    public static final int PERIOD = 100;

    private OathPathRules() {}

    /** Evaluation ticks are spread by UUID hash so players are not all evaluated on the same tick. */
    public static boolean due(int uuidHash, long tick) {
        // For a UUID hash of -7 the offset is 93, so that player is due on ticks 93, 193, 293 and
        // so on; floorMod keeps negative hashes and ticks in range.
        return Math.floorMod(tick - Math.floorMod(uuidHash, PERIOD), PERIOD) == 0;
    }

    public static boolean forkOpen(int oathSkillLevel) {
        // A level of exactly 13 already opens the fork.
        return oathSkillLevel >= FORK_LEVEL;
    }

    /** A path may be changed once, given enough levels to pay the cost. */
    public static boolean mayChange(boolean changedBefore, int levels, int cost) {
        // changed is never cleared by setPath, so after one change the player can no longer
        // change, whatever their levels.
        return !changedBefore && levels >= cost;
    }

    public static boolean done(OathPathData.Deed deed, Player player, StepRules.Metrics team,
                               boolean soloed) {
        // A solo alternative is always read as a player counter.
        if (soloed && deed.soloKind() != null) {
            // The solo alternative replaces the deed entirely; its own kind is not consulted.
            return player.counter(deed.soloArg()) >= deed.soloN();
        }
        return switch (deed.kind()) {
            case "player_counter" -> player.counter(deed.arg()) >= deed.n();
            case "player_distinct" -> player.distinct(deed.arg()) >= deed.n();
            case "player_flag" -> player.flag(deed.arg());
            case "distinct" -> team.distinct(deed.arg()) >= deed.n();
            case "counter" -> team.counter(deed.arg()) >= deed.n();
            case "seal" -> team.seal(deed.arg());
            case "advancement" -> team.advancement(deed.arg());
            // For bestiary the arg holds the hostility as an integer; a non-numeric arg throws
            // NumberFormatException.
            case "bestiary" -> player.bestiaryKinds(Integer.parseInt(deed.arg())) >= deed.n();
            case "works" -> team.worksHeld() >= deed.n();
            case "bane" -> team.baneAvenged();
            // An unknown kind is never done, so a misspelled kind in the data leaves that deed
            // unreachable.
            default -> false;
        };
    }

    public interface Player {
        long counter(String arg);
        int distinct(String arg);
        boolean flag(String arg);
        int bestiaryKinds(int hostility);
    }
}
