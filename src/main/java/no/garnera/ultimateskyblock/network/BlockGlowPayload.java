/*
 * Carries a list of block positions with one colour int and a tick count as a single payload,
 * encoded by a composite codec in record order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A set of block positions for the client to light in one colour for a number of ticks.
 */
public record BlockGlowPayload(List<BlockPos> cells, int colour, short ticks)
        implements CustomPacketPayload {
    /**
     * A list of more than 64 positions fails the list codec, so a larger set has to be sent as
     * several payloads.
     */
    public static final int MAX_CELLS = 64;

    public static final Type<BlockGlowPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "block_glow"));

    /**
     * colour is a fixed 4-byte INT and ticks a 2-byte SHORT. Because ticks is a short, 32767 is
     * the longest glow one payload can ask for.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockGlowPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_CELLS)), BlockGlowPayload::cells,
            ByteBufCodecs.INT, BlockGlowPayload::colour,
            ByteBufCodecs.SHORT, BlockGlowPayload::ticks,
            BlockGlowPayload::new);

    @Override
    public Type<BlockGlowPayload> type() {
        return TYPE;
    }
}
