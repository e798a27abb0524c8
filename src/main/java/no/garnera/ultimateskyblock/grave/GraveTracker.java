/*
 * Keeps an in-memory map from player UUID to the last spot where that player stood on firm ground,
 * filled by sampling every tenth server tick and read through firm. register hooks three events:
 * the tick sampler, an after-death hook that calls Grave.pointCompass for players, and server
 * stop, which clears this map and calls Grave.clear. The map is never saved, so remembered spots
 * do not outlast the server run.
 */
package no.garnera.ultimateskyblock.grave;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Remembers where each player last stood on firm ground, for placing graves.
 */
public final class GraveTracker {
    private static final Map<UUID, Firm> FIRM = new HashMap<>();

    private GraveTracker() {
    }

    public static void register() {
        // Sample every ten ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Ticks 0, 10, 20 and so on sample; the nine ticks between them do nothing.
            if (server.getTickCount() % 10 == 0) sample(server);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                Grave.pointCompass(player);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            FIRM.clear();
            Grave.clear();
        });
    }

    /** Record each grounded player standing on something sturdy. */
    public static void sample(MinecraftServer server) {
        // When skipped, entries from earlier samples stay in the map.
        if (!SkyblockConfig.get().gravesEnabled || !SkyblockState.isSkyblock(server)) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !player.onGround()) continue;
            if (player.isInWater() || player.isInLava()) continue;

            ServerLevel level = player.level();
            BlockPos below = player.blockPosition().below();
            // Only a block whose top face is sturdy counts as firm ground.
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;

            // Stores the block the player occupies, not the one below, and overwrites the previous
            // entry.
            FIRM.put(player.getUUID(), new Firm(level.dimension(), player.blockPosition()));
        }
    }

    /** Where the player was last seen standing on something firm. */
    public static @Nullable Firm firm(UUID player) {
        // Null when the player has not been sampled since the server started.
        return FIRM.get(player);
    }

    /** A remembered standing spot. */
    public record Firm(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
