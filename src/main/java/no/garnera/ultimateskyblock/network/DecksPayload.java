/*
 * Carries a list of decks through nested composite codecs. Each deck has a name, card stacks, a
 * list of seen flags, a size and a count left.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The decks: for each deck its name, cards, which cards were seen, its size and how many are left.
 */
public record DecksPayload(List<Deck> decks) implements CustomPacketPayload {
    /**
     * cards and seen are separate lists, each capped at 64 and paired only by index. The codec
     * does not tie their lengths together.
     */
    public record Deck(String name, List<ItemStack> cards, List<Boolean> seen, int size, int left) {
        /**
         * OPTIONAL_STREAM_CODEC lets a card be ItemStack.EMPTY and needs the registry-aware
         * buffer.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Deck> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Deck::name,
                ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(64)), Deck::cards,
                ByteBufCodecs.BOOL.apply(ByteBufCodecs.list(64)), Deck::seen,
                ByteBufCodecs.VAR_INT, Deck::size,
                ByteBufCodecs.VAR_INT, Deck::left,
                Deck::new);
    }

    public static final Type<DecksPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "decks"));

    /**
     * At most 32 decks fit in one payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DecksPayload> CODEC = StreamCodec.composite(
            Deck.CODEC.apply(ByteBufCodecs.list(32)), DecksPayload::decks,
            DecksPayload::new);

    @Override
    public Type<DecksPayload> type() {
        return TYPE;
    }
}
