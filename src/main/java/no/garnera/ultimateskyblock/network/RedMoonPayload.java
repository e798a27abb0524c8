/*
 * Sends red moon state to the client: an active flag, then the next red night as a var-int, in
 * record order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Red moon state for the client: whether it is active, and the next red night. */
public record RedMoonPayload(boolean active, int nextNight) implements CustomPacketPayload {

    public static final Type<RedMoonPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "red_moon"));

    /**
     * A var-int takes one byte for values 0 to 127 and five bytes for any negative night number.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RedMoonPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RedMoonPayload::active,
            ByteBufCodecs.VAR_INT, RedMoonPayload::nextNight,
            RedMoonPayload::new);

    @Override
    public Type<RedMoonPayload> type() {
        return TYPE;
    }
}
