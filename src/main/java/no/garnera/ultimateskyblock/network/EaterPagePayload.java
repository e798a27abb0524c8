/*
 * Carries a titled page of text lines. The codec writes the lines list first and the title second,
 * and decoding rebuilds the record in that order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A page from the Eater: a title and up to MAX_LINES short lines of text. */
public record EaterPagePayload(List<String> lines, String title) implements CustomPacketPayload {

    /**
     * Caps the list count on both encode and decode. Each line is also capped at 48 characters and
     * the title at 96, and a value past any of these limits makes the codec throw rather than
     * truncate.
     */
    public static final int MAX_LINES = 64;

    public static final Type<EaterPagePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "eater_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EaterPagePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(48).apply(ByteBufCodecs.list(MAX_LINES)), EaterPagePayload::lines,
            ByteBufCodecs.stringUtf8(96), EaterPagePayload::title,
            EaterPagePayload::new);

    @Override
    public Type<EaterPagePayload> type() {
        return TYPE;
    }
}
