/*
 * Carries a journal snapshot: a list of entries plus moon, dread, echo and link values. Each entry
 * holds an item, counts, a size range, a record holder and a day. Nested StreamCodec.composite
 * calls write every field in declaration order. The item goes through Item.STREAM_CODEC, which
 * resolves it in the item registry reached through RegistryFriendlyByteBuf, so both sides need the
 * same item registry.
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
 * Journal contents: the entries, the moon, heard echoes, dread and links.
 */
public record JournalPayload(List<Entry> entries,
                             int moon,
                             List<String> echoes,
                             int dread,
                             List<String> links) implements CustomPacketPayload {

    /** One journal entry with its item, counts, size range, record holder and day. */
    public record Entry(String id, Holder<Item> item, boolean how, int count,
                        int best, int grades, int minSize, int maxSize,
                        int record, String holder, int day, int mutations) {
        /**
         * The codec lists the twelve Entry fields in the same order as the record header. Swapping
         * a same-typed pair such as minSize and maxSize would still compile, but each value would
         * then decode into the other's field.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id, Item.STREAM_CODEC, Entry::item,
                ByteBufCodecs.BOOL, Entry::how,
                ByteBufCodecs.VAR_INT, Entry::count, ByteBufCodecs.VAR_INT, Entry::best,
                ByteBufCodecs.VAR_INT, Entry::grades,
                ByteBufCodecs.VAR_INT, Entry::minSize, ByteBufCodecs.VAR_INT, Entry::maxSize,
                ByteBufCodecs.VAR_INT, Entry::record,
                ByteBufCodecs.STRING_UTF8, Entry::holder,
                ByteBufCodecs.VAR_INT, Entry::day, ByteBufCodecs.VAR_INT, Entry::mutations,
                Entry::new);
    }

    public static final Type<JournalPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "journal"));

    /**
     * Entries are capped at 64, echoes at 256 and links at 16, and each string inside them at the
     * default 32767 characters. Going past a list cap makes encoding or decoding throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list(64)), JournalPayload::entries,
            ByteBufCodecs.VAR_INT, JournalPayload::moon,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(256)), JournalPayload::echoes,
            ByteBufCodecs.VAR_INT, JournalPayload::dread,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(16)), JournalPayload::links,
            JournalPayload::new);

    @Override
    public Type<JournalPayload> type() {
        return TYPE;
    }
}
