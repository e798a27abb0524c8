/*
 * Carries up to eight legend entries, each with an id, a keepsake item, a day, a holder name, up
 * to sixteen witness names and a stirs flag. Nested composites write these in record order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Legend entries: each with a keepsake, the day, the holder, witnesses and whether it still stirs.
 */
public record LegendsPayload(List<Entry> entries) implements CustomPacketPayload {

    /**
     * The keepsake holder is encoded through Item.STREAM_CODEC, which resolves it in the item
     * registry, so both sides need the same registry contents.
     */
    public record Entry(String id, Holder<Item> keepsake, int day, String holder,
                        List<String> witnesses, boolean stirs) {
        /**
         * Witness lists above 16 names fail to encode or decode. Each name, like id and holder,
         * allows up to 32767 characters.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id,
                Item.STREAM_CODEC, Entry::keepsake,
                ByteBufCodecs.VAR_INT, Entry::day,
                ByteBufCodecs.STRING_UTF8, Entry::holder,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(16)), Entry::witnesses,
                ByteBufCodecs.BOOL, Entry::stirs,
                Entry::new);

        /** True when the entry has a positive day. */
        public boolean landed() {
            // Depends on day alone: an entry with day 3 counts as landed, while day 0 or any
            // negative day does not.
            return day > 0;
        }
    }

    public static final Type<LegendsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "legends"));

    /**
     * A ninth entry makes the list codec throw on either side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendsPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list(8)), LegendsPayload::entries,
            LegendsPayload::new);

    @Override
    public Type<LegendsPayload> type() {
        return TYPE;
    }
}
