/*
 * Sends one line of text about the plinth at a block position. NONE pairs the zero position with
 * an empty component as the nothing-to-show value. empty() tests the text rather than comparing
 * with NONE, so any line whose text is empty counts as nothing, whatever its position.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A line of info about the plinth at {@code pos}. An empty line means there is nothing to show.
 */
public record PlinthInfoPayload(BlockPos pos, Component line) implements CustomPacketPayload {

    public static final PlinthInfoPayload NONE = new PlinthInfoPayload(BlockPos.ZERO, Component.empty());

    public static final Type<PlinthInfoPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "plinth_info"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlinthInfoPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PlinthInfoPayload::pos,
            ComponentSerialization.STREAM_CODEC, PlinthInfoPayload::line,
            PlinthInfoPayload::new);

    public boolean empty() {
        // getString flattens the component to plain text, so a styled component with no characters
        // still counts as empty.
        return line.getString().isEmpty();
    }

    @Override
    public Type<PlinthInfoPayload> type() {
        return TYPE;
    }
}
