/*
 * Carries a landing summary: a clean flag, a streak count and a list of notes, each holding two
 * chat components and an item icon. Everything is encoded in component order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Landing summary: whether the run was clean, the streak, and up to eight notes
 * (title, text and icon).
 */
public record LandPayload(boolean clean, int streak, List<Note> notes) implements CustomPacketPayload {

    /**
     * A note's title and text are full chat components, so they keep styling and can be
     * translatable when sent through ComponentSerialization.STREAM_CODEC.
     */
    public record Note(Component title, Component text,
                       ItemStack icon) {
        /**
         * OPTIONAL_STREAM_CODEC accepts ItemStack.EMPTY, so a note may have no icon; the plain
         * ItemStack stream codec would reject an empty stack.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Note> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, Note::title,
                ComponentSerialization.STREAM_CODEC, Note::text,
                ItemStack.OPTIONAL_STREAM_CODEC, Note::icon,
                Note::new);
    }

    public static final Type<LandPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "land"));

    /**
     * The notes list is capped at 8 on both sides, so a ninth note makes the codec throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LandPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LandPayload::clean,
            ByteBufCodecs.VAR_INT, LandPayload::streak,
            Note.CODEC.apply(ByteBufCodecs.list(8)), LandPayload::notes,
            LandPayload::new);

    @Override
    public Type<LandPayload> type() {
        return TYPE;
    }
}
