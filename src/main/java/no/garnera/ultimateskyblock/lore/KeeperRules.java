package no.garnera.ultimateskyblock.lore;

import org.jspecify.annotations.Nullable;

/// The keeper decisions over plain values.
public final class KeeperRules {
    private KeeperRules() {
    }

    public static final String CALM = "calm";
    public static final String SPARED = "spared";
    public static final String HOSTILE = "hostile";
    /// Watch added per watched pass; the keeper pass runs once a second.
    public static final int SECOND = 20;
    /// Distance from its spot within which a player makes a keeper appear.
    private static final double APPEAR = 32;

    /// Whether a player counts as watching: alive, not spectating and within the radius.
    public static boolean watcher(boolean spectator, boolean alive, double distSq, int radius) {
        // The radius is squared as a double so a large radius cannot overflow int. Radius 8 allows
        // distSq up to 64 inclusive.
        return !spectator && alive && distSq <= (double) radius * radius;
    }

    public static int watch(int watch, boolean watched) {
        return watched ? watch + SECOND : watch;
    }

    public static boolean spared(int watch, int need) {
        // Watch only grows and is never reduced on unwatched passes, so it need not be continuous.
        return watch >= need;
    }

    /// A calm keeper does not target players.
    public static boolean blocksTarget(String state, boolean targetIsPlayer) {
        return targetIsPlayer && CALM.equals(state);
    }

    /// Whether a player is close enough to the keeper's spot for it to appear.
    public static boolean spawnsNear(double distSq) {
        // 32 blocks gives distSq up to 1024 inclusive.
        return distSq <= APPEAR * APPEAR;
    }

    public static boolean offhand(String itemId) {
        // Banners go in the off hand. The match is on the id suffix, so "minecraft:white_banner"
        // counts.
        return itemId.endsWith("_banner");
    }

    /// A keeper appears only while its fate is unresolved, keepers are enabled and the difficulty is not peaceful.
    public static boolean mayAppear(boolean peaceful, @Nullable String resolved, boolean keepersEnabled) {
        return keepersEnabled && !peaceful && resolved == null;
    }
}
