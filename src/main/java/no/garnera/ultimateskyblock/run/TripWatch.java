/*
 * Hooks the player level-change event so that each dimension change a player makes is passed to
 * Telemetry.note with the destination dimension's path and the player.
 */
package no.garnera.ultimateskyblock.run;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;

/**
 * Notes every dimension change a player makes.
 */
public final class TripWatch {

    private TripWatch() {
    }

    public static void register() {
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            String where = destination.dimension().identifier().getPath();
            Telemetry.note(destination.getServer(), "dimension_change", where, player);
        });
    }
}
