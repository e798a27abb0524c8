/*
 * Bundles a tug event for one entity id as a custom payload, with the channel in TYPE and the wire
 * layout in CODEC.
 */
package no.garnera.ultimateskyblock.network;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Brings a tug to the client: the entity, the tug amount, the ticks remaining, an optional
 * sight text, and a star flag.
 */
public record TugPayload(int entity, int tug, int ticks,
        Optional<Component> sight, boolean star) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TugPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tug"));

    /**
     * sight goes through the optional component codec, which writes a presence flag before the
     * text, so an empty Optional costs one byte. The three ints are VarInts, and the star flag is
     * a single boolean byte at the end.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TugPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TugPayload::entity,
            ByteBufCodecs.VAR_INT, TugPayload::tug,
            ByteBufCodecs.VAR_INT, TugPayload::ticks,
            ComponentSerialization.OPTIONAL_STREAM_CODEC, TugPayload::sight,
            ByteBufCodecs.BOOL, TugPayload::star,
            TugPayload::new);

    @Override
    public CustomPacketPayload.Type<TugPayload> type() {
        return TYPE;
    }
}
