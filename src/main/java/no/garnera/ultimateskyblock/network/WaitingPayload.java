/*
 * Wraps a single count in a custom payload identified by TYPE.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries a waiting count to the client. Counts only, never names.
 */
public record WaitingPayload(int count) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WaitingPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "waiting"));

    /**
     * The count is the only field and is written as one VarInt: values from 0 to 127 take one
     * byte, and negative values take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WaitingPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WaitingPayload::count,
            WaitingPayload::new);

    /**
     * Reports the shared TYPE for every instance.
     */
    @Override
    public CustomPacketPayload.Type<WaitingPayload> type() {
        return TYPE;
    }
}
