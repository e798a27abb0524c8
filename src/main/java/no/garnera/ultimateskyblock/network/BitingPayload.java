/*
 * Carries two lists of names plus a depth and a band, using a composite codec that writes the four
 * record components in order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * What is biting: the names biting now and elsewhere, with the depth and band they apply to.
 */
public record BitingPayload(List<String> now, List<String> another, int depth,
                            int band) implements CustomPacketPayload {

    /** The quiet state: nothing biting. */
    public static final BitingPayload NONE = new BitingPayload(List.of(), List.of(), -1, 0);

    public static final Type<BitingPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "biting"));

    /**
     * Both name lists are capped at 64 entries. depth goes as VAR_INT, so the -1 that NONE uses is
     * legal but takes five bytes on the wire instead of one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BitingPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), BitingPayload::now,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), BitingPayload::another,
            ByteBufCodecs.VAR_INT, BitingPayload::depth,
            ByteBufCodecs.VAR_INT, BitingPayload::band,
            BitingPayload::new);

    @Override
    public Type<BitingPayload> type() {
        return TYPE;
    }
}
