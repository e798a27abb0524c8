// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PlayerLookup: the players who can see an entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {}

    /** Blocks within which a player counts as tracking an entity (the stand-in's fixed view range). */
    public static final double TRACKING_RANGE = 128.0;

    /** The players in the entity's server level within TRACKING_RANGE of it, the entity itself excluded. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return out;
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) out.add(player);
        }
        return out;
    }
}
