/*
 * Carries the name of the current haunt as one string.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Names the current haunt for the client. */
public record HauntPayload(String haunt) implements CustomPacketPayload {

    public static final Type<HauntPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "haunt"));

    /**
     * This is a single-field composite: the haunt string uses the default limit of 32767
     * characters, and decoding passes it straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HauntPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, HauntPayload::haunt, HauntPayload::new);

    @Override
    public Type<HauntPayload> type() {
        return TYPE;
    }
}
