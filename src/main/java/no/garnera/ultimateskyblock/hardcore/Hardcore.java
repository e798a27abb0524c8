package no.garnera.ultimateskyblock.hardcore;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import no.garnera.ultimateskyblock.progress.Progress;

/**
 * Registers the parts of the hardcore module.
 */
public final class Hardcore {
    private Hardcore() {
    }

    /**
     * Hearts is updated whenever Progress reports a finished tier.
     */
    public static void register() {
        Ghosts.register();
        Wake.register();
        Escalation.register();
        VoidTotem.register();
        Haunts.register();
        Progress.onTierFinished(Hearts::tierFinished);
        // Drop in-memory state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Haunts and Escalation keep no state cleared here; HauntState is saved data and lasts
            // across restarts.
            Ghosts.clear();
            Wake.clear();
            VoidTotem.clear();
        });
    }
}
