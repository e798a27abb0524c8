/*
 * Carries a snapshot of the Bestiary as one custom payload: species entries, rank thresholds,
 * pending rank-ups, crew names, combat numbers, grudges, marks and echoes. Each of the three
 * nested records owns a composite codec, and the outer codec nests them as bounded lists, so each
 * composite's field order must be the same on both ends. List caps come from the MAX_ constants
 * and a few literal limits. A list longer than its cap fails the list codec rather than being cut
 * short.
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
 * The Bestiary as the client may show it: species entries, rank thresholds, pending rank-ups,
 * the crew, combat percentages, grudges, marks and echoes.
 */
public record BestiaryPayload(List<Entry> entries, List<Integer> thresholds, double rarePerRank,
                              List<RankUp> rankUps, List<String> crew, int readRange,
                              int weakSpotPercent, int guardPercent,
                              List<Grudge> grudges, int marks, List<String> echoes)
        implements CustomPacketPayload {

    /** One species as the book may show it. It counts as {@code known} once {@code halves} is
     * above zero; {@code crew} holds the crew's values for this species. */
    public record Entry(String kind, int halves, int bracket, boolean rare,
                        String family, String tell, String trick,
                        boolean sighted, List<Integer> crew, List<String> extra) {
        /**
         * Ten fields in record order. crew is capped at 8 values and extra at MAX_EXTRA (16)
         * strings. halves, bracket and the crew values go as VAR_INT, so small non-negative
         * numbers take one byte but a negative one takes five.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::kind,
                ByteBufCodecs.VAR_INT, Entry::halves,
                ByteBufCodecs.VAR_INT, Entry::bracket,
                ByteBufCodecs.BOOL, Entry::rare,
                ByteBufCodecs.STRING_UTF8, Entry::family,
                ByteBufCodecs.STRING_UTF8, Entry::tell,
                ByteBufCodecs.STRING_UTF8, Entry::trick,
                ByteBufCodecs.BOOL, Entry::sighted,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), Entry::crew,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_EXTRA)), Entry::extra,
                Entry::new);

        /**
         * known is derived, not sent: halves 0 gives false and halves 1 gives true, so any entry
         * with zero or negative halves reads as unknown.
         */
        public boolean known() {
            return halves > 0;
        }
    }

    /** A marked creature: its kind and name, the day it was marked, and who avenged it and when. */
    public record Grudge(String kind, String name, int day,
                         String avengedBy, int avengedDay) {
        /**
         * Five fields, with day and avengedDay as VAR_INT. avengedBy is written as a plain string
         * with no presence flag, so the wire format has no encoding for a missing avenger.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Grudge> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Grudge::kind,
                ByteBufCodecs.STRING_UTF8, Grudge::name,
                ByteBufCodecs.VAR_INT, Grudge::day,
                ByteBufCodecs.STRING_UTF8, Grudge::avengedBy,
                ByteBufCodecs.VAR_INT, Grudge::avengedDay,
                Grudge::new);
    }

    /** One rank gained for a species: the rank index, the xp it grants and its trophy. */
    public record RankUp(String kind, int rank, int xp, ItemStack trophy) {
        /**
         * The trophy uses ItemStack.OPTIONAL_STREAM_CODEC, which also accepts an empty stack, so a
         * rank-up without a trophy can carry ItemStack.EMPTY. That codec needs registry access,
         * which is why these codecs are typed on RegistryFriendlyByteBuf.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, RankUp> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RankUp::kind,
                ByteBufCodecs.VAR_INT, RankUp::rank,
                ByteBufCodecs.VAR_INT, RankUp::xp,
                ItemStack.OPTIONAL_STREAM_CODEC, RankUp::trophy,
                RankUp::new);
    }

    /**
     * Caps for the entries and echoes lists, the rank-ups list, the crew names and each entry's
     * extra list. Going over one fails the codec instead of truncating.
     */
    public static final int MAX_ENTRIES = 256;
    public static final int MAX_RANK_UPS = 128;
    public static final int MAX_CREW = 8;
    public static final int MAX_EXTRA = 16;

    /** The empty book with default range and percentages. */
    public static final BestiaryPayload NONE = new BestiaryPayload(
            List.of(), List.of(), 0.0, List.of(), List.of(), 32, 10, 5,
            List.of(), 0, List.of());

    public static final Type<BestiaryPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "bestiary"));

    /**
     * Eleven fields in record order. thresholds and grudges are capped at 64, rarePerRank goes as
     * a full 8-byte DOUBLE, and echoes reuses MAX_ENTRIES (256) as its cap. A new record component
     * needs its codec added here at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BestiaryPayload> CODEC =
            StreamCodec.composite(
                    Entry.CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), BestiaryPayload::entries,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), BestiaryPayload::thresholds,
                    ByteBufCodecs.DOUBLE, BestiaryPayload::rarePerRank,
                    RankUp.CODEC.apply(ByteBufCodecs.list(MAX_RANK_UPS)), BestiaryPayload::rankUps,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_CREW)),
                    BestiaryPayload::crew,
                    ByteBufCodecs.VAR_INT, BestiaryPayload::readRange,
                    ByteBufCodecs.VAR_INT, BestiaryPayload::weakSpotPercent,
                    ByteBufCodecs.VAR_INT, BestiaryPayload::guardPercent,
                    Grudge.CODEC.apply(ByteBufCodecs.list(64)), BestiaryPayload::grudges,
                    ByteBufCodecs.VAR_INT, BestiaryPayload::marks,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_ENTRIES)),
                    BestiaryPayload::echoes,
                    BestiaryPayload::new);

    @Override
    public Type<BestiaryPayload> type() {
        return TYPE;
    }
}
