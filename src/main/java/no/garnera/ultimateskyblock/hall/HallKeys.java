/*
 * Exposes the Hall's settings as static getters that read SkyblockConfig.get() on every call and
 * keep no copy of their own. The array getters hand back clones, so a caller that edits the result
 * leaves the config's arrays unchanged. phased is the one method with logic beyond a read: it
 * looks up a bundle's room in a fixed room list and swaps in the configured moon phase for that
 * room.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.List;

import no.garnera.ultimateskyblock.SkyblockConfig;

// The Hall's tunables, read from SkyblockConfig on every call.
public final class HallKeys {

    private HallKeys() {}

    public static boolean allaysEnabled() {
        return SkyblockConfig.get().allaysEnabled;
    }

    public static int allayReach() {
        return SkyblockConfig.get().allayReach;
    }

    public static int allayLeash() {
        return SkyblockConfig.get().allayLeash;
    }

    public static boolean bundlesEnabled() {
        return SkyblockConfig.get().bundlesEnabled;
    }

    public static int bundleSetDraw() {
        return SkyblockConfig.get().bundleSetDraw;
    }

    /**
     * Cloned on each call; phased reads it once and indexes it by the room's position in
     * MOON_ROOMS.
     */
    public static int[] moonBundlePhases() {
        return SkyblockConfig.get().moonBundlePhases.clone();
    }

    /** Rooms whose moon bundles take their phase from config, in the order of moonBundlePhases. */
    private static final List<String> MOON_ROOMS = List.of("pantry", "tide", "trophy", "gallery");

    /** The bundle with its moon phase replaced by the configured one for its room, as a copy;
     *  the bundle itself when it has no moon phase, no configured phase, or already matches. */
    public static HallData.Bundle phased(HallData.Bundle bundle) {
        // A bundle is left alone when it has no moon phase (-1), its room is not one of the four
        // listed, or the config array is too short to hold an entry for it; for example, room
        // "gallery" needs at least four phases.
        int[] phases = moonBundlePhases();
        int at = MOON_ROOMS.indexOf(bundle.room());
        if (bundle.moonPhase() < 0 || at < 0 || at >= phases.length) return bundle;
        // floorMod wraps any configured value into 0..7, so -1 becomes 7 and 10 becomes 2, before
        // it is compared with the bundle's phase.
        int phase = Math.floorMod(phases[at], 8);
        if (phase == bundle.moonPhase()) return bundle;
        // Rebuilds the record with only the phase changed; every other field, including the slots,
        // is carried over unchanged.
        return new HallData.Bundle(bundle.id(), bundle.room(), bundle.need(), bundle.distinct(),
                bundle.unit(), bundle.raid(), phase, bundle.gift(), bundle.classic(), bundle.slots());
    }

    public static boolean defenceEnabled() {
        return SkyblockConfig.get().defenceEnabled;
    }

    public static int defenceRadius() {
        return SkyblockConfig.get().defenceRadius;
    }

    public static int defenceForfeitTicks() {
        return SkyblockConfig.get().defenceForfeitTicks;
    }

    public static int defenceEmbers() {
        return SkyblockConfig.get().defenceEmbers;
    }

    public static int defenceSmotherTicks() {
        return SkyblockConfig.get().defenceSmotherTicks;
    }

    public static double defenceSmotherReach() {
        return SkyblockConfig.get().defenceSmotherReach;
    }

    /** Base wave sizes by tier. */
    public static int[] defenceWavesByTier() {
        // A clone, like moonBundlePhases, so callers may change the array freely.
        return SkyblockConfig.get().defenceWavesByTier.clone();
    }

    public static double defenceWaveFactor() {
        return SkyblockConfig.get().defenceWaveFactor;
    }

    public static int defenceWaveMin() {
        return SkyblockConfig.get().defenceWaveMin;
    }

    public static double defenceExtraRoomFactor() {
        return SkyblockConfig.get().defenceExtraRoomFactor;
    }

    public static double defenceRoomsFactorMax() {
        return SkyblockConfig.get().defenceRoomsFactorMax;
    }

    public static double defenceRetryFactor() {
        return SkyblockConfig.get().defenceRetryFactor;
    }

    public static int defenceQuietAfter() {
        return SkyblockConfig.get().defenceQuietAfter;
    }

    public static int defenceSpawnMinDistance() {
        return SkyblockConfig.get().defenceSpawnMinDistance;
    }

    public static double defenceCreeperCost() {
        return SkyblockConfig.get().defenceCreeperCost;
    }

    public static double defenceWitchCost() {
        return SkyblockConfig.get().defenceWitchCost;
    }

    public static int defenceEliteFromTier() {
        return SkyblockConfig.get().defenceEliteFromTier;
    }

    public static int hallHeardRadius() {
        return SkyblockConfig.get().hallHeardRadius;
    }

    public static int hallDawnCellsPerJob() {
        return SkyblockConfig.get().hallDawnCellsPerJob;
    }

    public static boolean hallNoticesEnabled() {
        return SkyblockConfig.get().hallNoticesEnabled;
    }

}
