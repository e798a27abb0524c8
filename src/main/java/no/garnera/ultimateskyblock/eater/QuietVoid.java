package no.garnera.ultimateskyblock.eater;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.MutationRules;

/**
 * The quiet void after the eater is gone: configured factors that scale
 * Dread and the mutation bands. The pure forms take the facts; the live
 * forms read them from the server and the config.
 */
public final class QuietVoid {

    private QuietVoid() {}

    /** The Dread factor while the quiet void is on, else 1.0. */
    public static double dreadFactor(boolean onQuietVoid, double quietFactor) {
        // Returns 1.0 when off, leaving Dread unscaled.
        return onQuietVoid ? quietFactor : 1.0;
    }

    /** One band's factor (see {@link MutationRules#bandFactor}). */
    public static double bandFactor(boolean night, boolean gone,
            int bandIndex, double quietFactor) {
        return MutationRules.bandFactor(night, gone, bandIndex, quietFactor);
    }

    // ---- the configured, live seam ----

    /** On only with an active eater that is gone. */
    public static boolean on(MinecraftServer server) {
        // Both conditions are needed; an inactive eater is never in the quiet void.
        return Eater.active(server) && Eater.gone(server);
    }

    /** The live Dread factor (1.0 outside the quiet void). */
    public static double dreadFactor(MinecraftServer server) {
        return dreadFactor(on(server), SkyblockConfig.get().eaterQuietDreadFactor);
    }

    /** The live mutation factor for one band. */
    public static double bandFactor(MinecraftServer server, boolean night, int bandIndex) {
        // Eater.gone alone is not passed; the band factor needs on(), so an inactive eater counts
        // as not gone.
        return bandFactor(night, on(server), bandIndex, SkyblockConfig.get().eaterQuietBandFactor);
    }
}
