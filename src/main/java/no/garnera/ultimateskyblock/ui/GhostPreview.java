/*
 * Sends a client-side ghost preview of blocks at given positions. The cells are cut to the
 * configured cap and flattened into parallel lists of immutable positions and block registry ids,
 * plus a duration. One payload is built and sent to each viewer whose client can receive that
 * payload type.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.GhostPreviewPayload;

public final class GhostPreview {
    public record Cell(BlockPos pos, Block block) {}

    private GhostPreview() {}

    public static void show(Collection<ServerPlayer> viewers, List<Cell> cells, int ticks) {
        SkyblockConfig cfg = SkyblockConfig.get();
        List<Cell> sent = cells.stream().limit(cfg.ghostPreviewMaxCells).toList();
        // When nothing is left after the cap, no payload is sent.
        if (sent.isEmpty()) return;
        // A non-positive ticks falls back to the configured ghostPreviewTicks, clamped to
        // Short.MAX_VALUE so the short cast cannot wrap: 40000 becomes 32767.
        GhostPreviewPayload payload = new GhostPreviewPayload(
                sent.stream().map(c -> c.pos().immutable()).toList(),
                sent.stream().map(c -> BuiltInRegistries.BLOCK.getKey(c.block()).toString()).toList(),
                (short) Math.min(ticks > 0 ? ticks : cfg.ghostPreviewTicks, Short.MAX_VALUE));
        for (ServerPlayer viewer : viewers) {
            if (ServerPlayNetworking.canSend(viewer, GhostPreviewPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }
}
