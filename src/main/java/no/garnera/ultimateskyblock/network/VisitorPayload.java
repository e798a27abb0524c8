/*
 * Sends the visitor state as seven fields, three strings and four ints, in one custom payload.
 * CODEC writes them in record order, and TYPE names the channel.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the visitor state to the client: the persona, the next one, the ticks, the
 * container, hot and board counts, and the kinds.
 */
public record VisitorPayload(String persona, String next, int ticks, int container, int hot, int board,
        String kinds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VisitorPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "visitor"));

    /**
     * Each string is written as UTF-8 with a VarInt length prefix, so persona, next and kinds must
     * not be null. The four counters come as VarInts between next and kinds, matching the record's
     * component order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VisitorPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, VisitorPayload::persona,
            ByteBufCodecs.STRING_UTF8, VisitorPayload::next,
            ByteBufCodecs.VAR_INT, VisitorPayload::ticks,
            ByteBufCodecs.VAR_INT, VisitorPayload::container,
            ByteBufCodecs.VAR_INT, VisitorPayload::hot,
            ByteBufCodecs.VAR_INT, VisitorPayload::board,
            ByteBufCodecs.STRING_UTF8, VisitorPayload::kinds,
            VisitorPayload::new);

    @Override
    public CustomPacketPayload.Type<VisitorPayload> type() {
        return TYPE;
    }
}
