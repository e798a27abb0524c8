package no.garnera.ultimateskyblock.network;

import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Sends temporary glow outlines to chosen viewers only, for entities or block cells.
 */
public final class Glow {

    private Glow() {}

    /** Makes up to 256 entities glow in the given colour for the given ticks, for these viewers. */
    public static void send(Collection<ServerPlayer> viewers, Collection<? extends Entity> entities,
                            int colour, int ticks) {
        // Nothing is sent for no targets, no viewers or a non-positive duration.
        if (entities.isEmpty() || viewers.isEmpty() || ticks <= 0) return;
        // Trimmed to MAX_IDS so the payload never exceeds what the reader accepts.
        int[] ids = entities.stream().limit(GlowPayload.MAX_IDS).mapToInt(Entity::getId).toArray();
        // Colour keeps only the low 24 RGB bits; ticks are clamped so the short cast cannot wrap,
        // e.g. 40000 becomes 32767.
        GlowPayload payload = new GlowPayload(ids, colour & 0xFFFFFF, (short) Math.min(ticks, Short.MAX_VALUE));
        for (ServerPlayer viewer : viewers) {
            // Viewers whose client has not registered this channel are skipped.
            if (ServerPlayNetworking.canSend(viewer, GlowPayload.TYPE)) ServerPlayNetworking.send(viewer, payload);
        }
    }

    /** Makes up to 64 block cells glow in the given colour for the given ticks, for these viewers. */
    public static void blocks(Collection<ServerPlayer> viewers, Collection<BlockPos> cells,
                              int colour, int ticks) {
        if (cells.isEmpty() || viewers.isEmpty() || ticks <= 0) return;
        // Copied to immutable positions so later changes to mutable BlockPos values cannot alter
        // the packet.
        List<BlockPos> sent = cells.stream().limit(64L).map(BlockPos::immutable).toList();
        BlockGlowPayload payload = new BlockGlowPayload(sent, colour & 0xFFFFFF,
                (short) Math.min(ticks, Short.MAX_VALUE));
        for (ServerPlayer viewer : viewers) {
            if (ServerPlayNetworking.canSend(viewer, BlockGlowPayload.TYPE)) ServerPlayNetworking.send(viewer, payload);
        }
    }
}
