/*
 * Keeps each player's bestiary progress as saved data, keyed by the player's UUID string, with a
 * book of per-kind pages plus a rewritten flag. Reads such as page, pages, rewritten and players
 * never create a book and fall back to empty results. Each per-player write goes through edit,
 * which marks the data dirty and creates the book on demand. The codec maps the book map straight
 * through the private constructor, so loading and saving round-trip the same structure.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

public class BestiaryState extends LazyData {
    /**
     * halves is a running count that add only raises; claimed is a bitmask of ranks, ORed by claim
     * and masked to Ledger.ALL by set. Fields missing from saved data decode as 0.
     */
    public record Page(int halves, int claimed) {
        static final Codec<Page> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("halves", 0).forGetter(Page::halves),
                Codec.INT.optionalFieldOf("claimed", 0).forGetter(Page::claimed)
        ).apply(i, Page::new));

        /**
         * Returned for unknown players or kinds, so readers never get null.
         */
        static final Page EMPTY = new Page(0, 0);
    }

    private static final class Book {
        static final Codec<Book> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Page.CODEC).optionalFieldOf("pages", Map.of()).forGetter(b -> b.pages),
                Codec.BOOL.optionalFieldOf("rewritten", false).forGetter(b -> b.rewritten)
        ).apply(i, Book::new));

        private final Map<String, Page> pages;
        private boolean rewritten;

        Book() {
            this(Map.of(), false);
        }

        private Book(Map<String, Page> pages, boolean rewritten) {
            // Copied into a HashMap because decoded maps and Map.of() cannot be written to, while
            // add, claim and set put into this map.
            this.pages = new HashMap<>(pages);
            this.rewritten = rewritten;
        }
    }

    /**
     * Decoding passes through the private constructor, which copies into a writable map; encoding
     * hands the live map to the codec.
     */
    public static final Codec<BestiaryState> CODEC = Codec.unboundedMap(Codec.STRING, Book.CODEC)
            .xmap(BestiaryState::new, s -> s.books);

    public static final SavedDataType<BestiaryState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "bestiary"),
            BestiaryState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<String, Book> books;

    public BestiaryState() {
        this(Map.of());
    }

    private BestiaryState(Map<String, Book> books) {
        this.books = new HashMap<>(books);
    }

    public static BestiaryState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static BestiaryState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    /**
     * setDirty runs before anything changes, so even a call that leaves the page as it was still
     * schedules a save.
     */
    private Book edit(UUID player) {
        setDirty();
        return books.computeIfAbsent(player.toString(), k -> new Book());
    }

    /**
     * Keys that do not parse as a UUID are skipped here but stay in storage.
     */
    public Set<UUID> players() {
        Set<UUID> out = new HashSet<>();
        for (String key : books.keySet()) {
            try {
                out.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    public Page page(UUID player, String kind) {
        Book book = books.get(player.toString());
        return book == null ? Page.EMPTY : book.pages.getOrDefault(kind, Page.EMPTY);
    }

    public Map<String, Page> pages(UUID player) {
        Book book = books.get(player.toString());
        // A read-only view of the live map, so later writes show through it.
        return book == null ? Map.of() : Collections.unmodifiableMap(book.pages);
    }

    public Page add(UUID player, String kind, int halves) {
        Book book = edit(player);
        Page before = book.pages.getOrDefault(kind, Page.EMPTY);
        // Negative input counts as 0, and the sum is taken in long and capped: 2147483640 plus 20
        // gives 2147483647 rather than wrapping negative. Claimed bits carry over unchanged.
        Page after = new Page((int) Math.min(Integer.MAX_VALUE, (long) before.halves() + Math.max(0, halves)), before.claimed());
        book.pages.put(kind, after);
        return after;
    }

    public void claim(UUID player, String kind, int ranks) {
        Book book = edit(player);
        Page before = book.pages.getOrDefault(kind, Page.EMPTY);
        // OR only adds rank bits; claiming a rank that is already set changes nothing, and no bit
        // is cleared here.
        book.pages.put(kind, new Page(before.halves(), before.claimed() | ranks));
    }

    public void set(UUID player, String kind, int halves, int claimed) {
        // Replaces the page outright, clamping halves at 0 and dropping any claimed bits outside
        // Ledger.ALL.
        edit(player).pages.put(kind, new Page(Math.max(0, halves), claimed & Ledger.ALL));
    }

    public boolean rewritten(UUID player) {
        Book book = books.get(player.toString());
        return book != null && book.rewritten;
    }

    public void setRewritten(UUID player, boolean rewritten) {
        edit(player).rewritten = rewritten;
    }

    public void reset() {
        // Does not go through edit, so it marks the data dirty itself.
        books.clear();
        setDirty();
    }
}
