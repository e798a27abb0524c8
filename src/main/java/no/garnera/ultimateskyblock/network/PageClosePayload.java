/*
 * Carries a single page token saying that page was closed. The codec writes and reads the token as
 * one var-int, so values from 0 to 127 take one byte and negative values take five.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The client closed page {@code token}. */
public record PageClosePayload(int token) implements CustomPacketPayload {

    public static final Type<PageClosePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "page_close"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PageClosePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PageClosePayload::token,
            PageClosePayload::new);

    @Override
    public Type<PageClosePayload> type() {
        return TYPE;
    }
}
