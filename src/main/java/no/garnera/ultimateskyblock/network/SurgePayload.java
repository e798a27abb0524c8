/*
 * Wraps a surge circle as a custom payload, with its identifier in TYPE and its wire layout in
 * CODEC, which writes centre, radius and ticksLeft in that order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries a surge to the client: the circle's centre and radius, and the ticks left.
 */
public record SurgePayload(BlockPos centre, int radius, int ticksLeft) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SurgePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "surge"));

    /**
     * BlockPos.STREAM_CODEC packs the centre into a single long. Radius and ticksLeft are VarInts,
     * so a negative value costs five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SurgePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SurgePayload::centre,
            ByteBufCodecs.VAR_INT, SurgePayload::radius,
            ByteBufCodecs.VAR_INT, SurgePayload::ticksLeft,
            SurgePayload::new);

    @Override
    public CustomPacketPayload.Type<SurgePayload> type() {
        return TYPE;
    }
}
