/*
 * Builds written-book items for story letters and notes from a fixed table keyed by string id,
 * plus letters registered at runtime, and sends them to the team parcel queue or straight into a
 * player's inventory. book looks up the built-in table first and falls back to the registered
 * extras; both paths end in withId, which stamps the id, lets Echoes mark the book and picks its
 * item model. post, tier, victory, settle and postGrace queue books through Deliveries under
 * "chronicle/" parcel ids, while ghost gives a structure note directly, at most once per team
 * through TeamState. Every sending path first checks that story letters are on in the config and
 * that the server is a skyblock world.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.lore.LetterRules;
import no.garnera.ultimateskyblock.lore.Letters;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The story, told as written books: letters posted to the mailbox on tiers
 * and victories, and notes found at structures.
 */
public final class Chronicle {
    /** The Chronicle: {title, author, label (the mailbox entry), page count}. */
    public record Letter(String title, String author, String label, int pages) {}
    /**
     * The label field is used as the parcel label when the letter is mailed; an empty label is
     * what makes noteFor treat the entry as a structure note. The page count is passed to
     * LetterRules.pageKeys. Map.ofEntries builds an immutable map and throws on a duplicate key
     * while the class loads, so every id here must be unique.
     */
    public static final Map<String, Letter> LETTERS = Map.ofEntries(
        Map.entry("tier2", new Letter("The First Crew's Log, I", "Unknown", "Pages from the drift, from Tamsin", 2)),
        Map.entry("tier3", new Letter("The First Crew's Log, II", "Unknown", "More pages from the drift", 3)),
        Map.entry("tier4", new Letter("The First Crew's Log, III", "Unknown", "More pages from the drift", 1)),
        Map.entry("tier5", new Letter("The First Crew's Log, IV", "Unknown", "More pages from the drift", 1)),
        Map.entry("tier6", new Letter("The First Crew's Log, V", "Unknown", "The last pages from the drift", 1)),
        Map.entry("dragon", new Letter("A Letter from Tamsin", "Old Tamsin", "A letter from Tamsin", 2)),
        Map.entry("wither", new Letter("A Letter from Mira", "Mira Bonewise", "A letter from Mira", 2)),
        Map.entry("homecoming", new Letter("From All of Us", "The visitors", "A letter from the visitors", 2)),
        Map.entry("tamsin", new Letter("Old Tamsin, Pedlar", "Old Tamsin", "A letter from Tamsin", 2)),
        Map.entry("ness", new Letter("Ness, Fishmonger", "Ness", "A letter from Ness", 2)),
        Map.entry("mira", new Letter("Mira Bonewise, Beastmonger", "Mira Bonewise", "A letter from Mira", 2)),
        Map.entry("pell", new Letter("Pell, Tinker", "Pell", "A letter from Pell", 2)),
        // An empty label marks a note found at a structure rather than mailed.
        Map.entry("swamp_hut", new Letter("A Witch's Recipe", "A witch", "", 1)),
        Map.entry("monument", new Letter("The Keeper's Log", "The keeper", "", 1)),
        Map.entry("pillager_outpost", new Letter("An Order Never Sent", "A captain", "", 1)),
        Map.entry("log_sea", new Letter("A Page from the Drift", "Unknown", "", 1)),
        Map.entry("log_warden", new Letter("A Page from the Drift", "Unknown", "", 1)),
        Map.entry("log_pit", new Letter("A Page from the Drift", "Unknown", "", 1)),
        Map.entry("log_frame", new Letter("The Last Page", "Unknown", "", 1)),
        Map.entry("places_i", new Letter("First Crew's Log, a loose leaf", "Unknown", "A loose leaf from the drift", 2)),
        Map.entry("places_ii", new Letter("First Crew's Log, the last leaf", "Unknown", "The last leaf from the drift", 2)),
        Map.entry("rell_list", new Letter("Rell's List", "Rell", "", 1)),
        Map.entry("rell_tally", new Letter("Rell's Tally", "Rell", "", 1)),
        Map.entry("wick_page_1", new Letter("Almanac, a torn page", "Wick", "", 1)),
        Map.entry("wick_page_2", new Letter("Almanac, a torn page", "Wick", "", 1)),
        Map.entry("wick_page_3", new Letter("Almanac, the last page", "Wick", "", 1)),
        Map.entry("scrap_lake_folk", new Letter("A Scrap", "A fisher", "", 1)),
        Map.entry("scrap_road_builders", new Letter("A Scrap", "A walker", "", 1)),
        Map.entry("scrap_miners", new Letter("A Scrap", "A shift boss", "", 1)),
        Map.entry("scrap_marsh_witches", new Letter("A Scrap", "A tender of the pools", "", 1)),
        Map.entry("scrap_tenders", new Letter("A Scrap", "A hive keeper", "", 1)),
        Map.entry("scrap_tide_keepers", new Letter("A Scrap", "A keeper", "", 1)),
        Map.entry("scrap_quiet_ones", new Letter("A Scrap", "One of the quiet", "", 1)),
        Map.entry("scrap_nether_wardens", new Letter("A Scrap", "A warden", "", 1)),
        Map.entry("heard_lake_folk", new Letter("A Scrap", "A fisher", "", 1)),
        Map.entry("heard_road_builders", new Letter("A Scrap", "A walker", "", 1)),
        Map.entry("heard_miners", new Letter("A Scrap", "A shift boss", "", 1)),
        Map.entry("heard_marsh_witches", new Letter("A Scrap", "A tender of the pools", "", 1)),
        Map.entry("heard_tenders", new Letter("A Scrap", "A hive keeper", "", 1)),
        Map.entry("heard_tide_keepers", new Letter("A Scrap", "A keeper", "", 1)),
        Map.entry("heard_quiet_ones", new Letter("A Scrap", "One of the quiet", "", 1)),
        Map.entry("heard_nether_wardens", new Letter("A Scrap", "A warden", "", 1)),
        Map.entry("ness_heard", new Letter("A Letter from Ness", "Ness", "A letter from Ness", 1)),
        Map.entry("mira_heard", new Letter("A Letter from Mira", "Mira Bonewise", "A letter from Mira", 1)),
        Map.entry("pell_heard", new Letter("A Letter from Pell", "Pell", "A letter from Pell", 1)),
        Map.entry("tamsin_wrong", new Letter("A Letter from Tamsin", "Old Tamsin", "A letter from Tamsin", 1)),
        Map.entry("tamsin_egg", new Letter("A Note from Tamsin", "Old Tamsin", "A note from Tamsin", 1)),
        Map.entry("writer_last", new Letter("A Page from Below", "Unknown", "", 1)),
        Map.entry("final_letter", new Letter("From All of Us, Again", "The visitors", "A letter from the visitors", 2)),
        Map.entry("wick_page_4", new Letter("Almanac, a later page", "Wick", "", 1)));
    /** Letters registered at runtime: {pages, key prefix, label}. */
    private record Extra(int pages, String keyPrefix, Component label) {}
    /**
     * A concurrent map, so registrations and lookups need no outside locking; registering the same
     * id again replaces the earlier entry.
     */
    private static final Map<String, Extra> EXTRA = new ConcurrentHashMap<>();
    /** Longest title a written book accepts; longer labels are rejected on register. */
    public static final int MAX_TITLE = 32;

    /**
     * The label later becomes the book title in extraBook, so it is checked against MAX_TITLE
     * first: a 40-character label throws an exception naming the id, the length 40 and the label
     * text.
     */
    public static void register(String id, int pages, String keyPrefix, Component label) {
        if (label.getString().length() > MAX_TITLE) throw new IllegalArgumentException(
            "letter " + id + ": its label is the book's title and is "
                + label.getString().length() + " characters, the written-book limit is "
                + MAX_TITLE + ": \"" + label.getString() + "\"");
        // Built-in letters keep their id; a registration cannot replace them.
        if (!LETTERS.containsKey(id)) EXTRA.put(id, new Extra(pages, keyPrefix, label));
    }

    /**
     * True for an id in either the built-in table or the runtime registrations.
     */
    public static boolean known(String id) {
        return LETTERS.containsKey(id) || EXTRA.containsKey(id);
    }

    /**
     * Page keys are keyPrefix + id + "." + index, so prefix "letter.x." with id "foo" and 2 pages
     * gives "letter.x.foo.0" and "letter.x.foo.1". The author is always "Unknown" and the
     * generation 0. The extra argument is used without a null check, so the id must already be
     * registered.
     */
    private static ItemStack extraBook(String id, Extra extra) {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int page = 0; page < extra.pages(); page++) {
            pages.add(Filterable.passThrough(Component.translatable(extra.keyPrefix() + id + "." + page)));
        }
        // The resolved label string becomes the title; register has already limited it to
        // MAX_TITLE characters.
        String title = extra.label().getString();
        ItemStack book = new ItemStack(ModItems.LETTER);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(Filterable.passThrough(title), "Unknown", 0, pages, true));
        return withId(book, id);
    }

    /** Stamps the letter id into the book's custom data, marks it and sets its model. */
    private static ItemStack withId(ItemStack book, String id) {
        // Produces custom data shaped {ultimateskyblock:{letter:<id>}}, which replaces any custom
        // data the stack already had.
        CompoundTag mark = new CompoundTag();
        CompoundTag letterTag = new CompoundTag();
        letterTag.putString("letter", id);
        mark.put("ultimateskyblock", letterTag);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(mark));
        // Echoes.mark and then skin run after the id is stamped, so the finished stack comes back
        // with its id, its mark and its model.
        Echoes.mark(book, id);
        skin(book, id);
        return book;
    }

    /** The letter's item model: Tamsin's letters have their own, the rest share one. */
    public static Identifier model(String id) {
        // Only built-in letters whose author is exactly "Old Tamsin" get letter_tamsin. For
        // example "tamsin_egg" gives letter_tamsin and "ness" gives letter; registered extras are
        // not in LETTERS, so they always get letter.
        Letter letter = LETTERS.get(id);
        return Identifier.fromNamespaceAndPath(
            "ultimateskyblock",
            letter != null && "Old Tamsin".equals(letter.author()) ? "letter_tamsin" : "letter");
    }

    /** Applies the letter's model to the book, unless another book already
     *  carries a model other than the written book's default. */
    public static void skin(ItemStack book, String id) {
        Identifier look = model(id);
        // On the mod's own letter item, a model equal to the item's default is not written, so no
        // redundant component is stored on the stack.
        if (book.is(ModItems.LETTER)) {
            // Our own item: set the model only when it differs from the item's default.
            if (!look.equals(book.getItem().components().get(DataComponents.ITEM_MODEL))) {
                book.set(DataComponents.ITEM_MODEL, look);
            }
            return;
        }
        // On any other stack, the model is written only when none is set or it is still the
        // vanilla written book's default, so a model chosen elsewhere stays in place.
        if (!book.has(DataComponents.ITEM_MODEL)
            || book.get(DataComponents.ITEM_MODEL).equals(
                Items.WRITTEN_BOOK.components().get(DataComponents.ITEM_MODEL))) {
            book.set(DataComponents.ITEM_MODEL, look);
        }
    }

    /**
     * For a built-in id, the page keys come from LetterRules.pageKeys, which gets the letter's
     * page count and the current Letters.on() flag, and the generation comes from
     * LetterRules.generation. Any id not in the table goes to extraBook.
     */
    public static ItemStack book(String id) {
        Letter letter = LETTERS.get(id);
        if (letter == null) return extraBook(id, EXTRA.get(id));
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String key : LetterRules.pageKeys(id, letter.pages(), Letters.on())) {
            pages.add(Filterable.passThrough(Component.translatable(key)));
        }
        ItemStack book = new ItemStack(ModItems.LETTER);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
            Filterable.passThrough(letter.title()), letter.author(),
            LetterRules.generation(id), pages, true));
        return withId(book, id);
    }

    /**
     * Both conditions must hold: storyLetters is enabled in the config and the server is a
     * skyblock world.
     */
    private static boolean on(MinecraftServer server) {
        return SkyblockConfig.get().storyLetters && SkyblockState.isSkyblock(server);
    }

    public static void post(MinecraftServer server, String id) {
        Letter letter = LETTERS.get(id);
        Extra extra = EXTRA.get(id);
        // && binds tighter than ||, so this returns when the id is in neither map or when letters
        // are off.
        if (letter == null && extra == null || !on(server)) return;
        // Deliveries adds its own "parcel/" prefix, so "tier2" is archived as
        // "parcel/chronicle/tier2", and a second post of the same id is skipped. Built-in note
        // letters pass their empty label, which makes the waiting card's title empty and
        // suppresses the arrival chat line.
        Deliveries.queue(server, "chronicle/" + id, letter != null ? letter.label() : extra.label().getString(), List.of(book(id)));
    }

    /**
     * Posts the tier's volume. With letters on, tiers 5 and 6 also post a
     * loose leaf, and the tier's grace is granted.
     */
    public static void tier(MinecraftServer server, int tier) {
        // Tier 3 posts "tier3"; a tier with no entry, such as 1, finds no letter unless one was
        // registered under that id, and then posts nothing.
        post(server, "tier" + tier);
        // The loose leaves and the grace depend on Letters.on(), not on the server check that post
        // makes.
        if (Letters.on()) {
            if (tier == 5) post(server, "places_i");
            if (tier == 6) post(server, "places_ii");
            Letters.grace(server, tier);
        }
    }

    /** Posts the letter for a victory; "home" posts the homecoming letter,
     *  and the dragon also grants the seventh grace. */
    public static void victory(MinecraftServer server, String what) {
        // "home" maps to the homecoming letter, and any other name is used as the id directly, so
        // "wither" posts Mira's letter and an unknown name posts nothing.
        post(server, "home".equals(what) ? "homecoming" : what);
        // The seventh grace is requested whether or not the letter was actually posted.
        if ("dragon".equals(what)) Letters.grace(server, 7);
    }

    /** Posts the homecoming letter once the team's victories include "home". */
    public static void settle(MinecraftServer server) {
        // Can be called repeatedly: once the homecoming parcel is archived, Deliveries skips
        // queueing it again.
        if (on(server) && TeamState.get(server).distinct("victories").contains("home")) post(server, "homecoming");
    }

    /** Posts a built-in letter again under its own grace parcel id. */
    public static void postGrace(MinecraftServer server, String id) {
        // Only built-in ids qualify. The separate "chronicle/grace_" parcel id lets a letter that
        // was already delivered be queued a second time, always under the same fixed label.
        if (LETTERS.containsKey(id) && on(server)) {
            Deliveries.queue(server, "chronicle/grace_" + id, "Found at last, tied with string",
                List.of(book(id)));
        }
    }

    /** Hands the player the note for a structure, once per team; the
     *  structure id's path names the letter. */
    public static void ghost(ServerPlayer player, String structure) {
        // Keeps the text after the first colon, so "minecraft:swamp_hut" gives "swamp_hut"; with
        // no colon, indexOf gives -1 and the whole string is kept.
        String id = structure.substring(structure.indexOf(':') + 1);
        // Any built-in id passes this check, including mailed ones, but registered extras never
        // do.
        if (!LETTERS.containsKey(id) || !on(player.level().getServer())) return;
        // A false result from addDistinct ends the call, so the note is handed out only when the
        // id is newly added to the team's chronicle_notes list.
        if (!TeamState.get(player.level().getServer()).addDistinct("chronicle_notes", id)) return;
        Links.atom(player.level().getServer(), "letter:" + id);
        // The note is built only after the team record is updated, so a repeat visit builds no
        // book at all.
        ItemStack note = book(id);
        // When the inventory cannot take the book, it is dropped at the player rather than lost.
        if (!player.getInventory().add(note)) player.drop(note, false,
            Prediction.SERVER_ONLY);
        // A null player argument means the page-turn sound is not held back from anyone nearby,
        // including the finder; the 0.9 pitch plays it slightly low.
        player.level().playSound(null, player.blockPosition(),
            SoundEvents.BOOK_PAGE_TURN,
            SoundSource.PLAYERS, 1.0F, 0.9F);
        // The chat text gets the built-in title as its argument; this lookup cannot fail, since
        // the id was checked against LETTERS above.
        Overlay.send(player,
            Component.translatable("message.ultimateskyblock.note_found", LETTERS.get(id).title())
                .withStyle(ChatFormatting.GOLD));
    }

    /** The note-only letter a structure yields, if there is one. */
    public static @Nullable String noteFor(String structure) {
        // Uses the same colon rule as ghost. "minecraft:monument" gives "monument", whose label is
        // empty, so it is returned; "places_i" has a mailbox label, so it gives null.
        String id = structure.substring(structure.indexOf(':') + 1);
        return LETTERS.containsKey(id) && LETTERS.get(id).label().isEmpty() ? id : null;
    }
}
