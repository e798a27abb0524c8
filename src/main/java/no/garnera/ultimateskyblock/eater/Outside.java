package no.garnera.ultimateskyblock.eater;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.place.Signals;

/**
 * The islet outside the known map: no boss, only a waypoint signal.
 */
public final class Outside {

    private Outside() {}

    /** Which boss an entity presents out here: none. */
    public static Optional<String> bossId(Entity attached) {
        // Always empty, for any entity, including null.
        return Optional.empty();
    }

    /** A MINOR waypoint signal at the islet, sent to one viewer. */
    public static void waypoint(ServerLevel level, BlockPos at, ServerPlayer viewer) {
        // The level is not used; only the viewer receives the signal.
        Signals.emitTo(viewer, at, Signals.Tier.MINOR, Signals.cue("waypoint.islet"));
    }
}
