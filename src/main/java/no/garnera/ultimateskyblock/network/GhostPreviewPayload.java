/*
 * Carries a set of cells, block id strings to show at them and a display time in ticks. The two
 * lists are encoded first and the tick count last.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Ghost preview: the cells, the block ids to show there, and how long to show them. */
public record GhostPreviewPayload(List<BlockPos> cells, List<String> blocks, short ticks) implements CustomPacketPayload {

    /**
     * Bounds both the cells list and the blocks list on encode and decode; a longer list makes the
     * codec throw.
     */
    public static final int MAX_CELLS = 256;

    public static final Type<GhostPreviewPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "ghost_preview"));

    /**
     * The two lists are encoded separately, so nothing here enforces one block id per cell. ticks
     * is a signed 16-bit short, so the longest time it can carry is 32767 ticks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GhostPreviewPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_CELLS)), GhostPreviewPayload::cells,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_CELLS)), GhostPreviewPayload::blocks,
            ByteBufCodecs.SHORT, GhostPreviewPayload::ticks,
            GhostPreviewPayload::new);

    @Override
    public Type<GhostPreviewPayload> type() {
        return TYPE;
    }
}
