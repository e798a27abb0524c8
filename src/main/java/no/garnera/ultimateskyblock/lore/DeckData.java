/*
 * Loads dig decks from JSON files under dig_deck/ in the ultimateskyblock namespace into a map
 * keyed by band. The map is rebuilt at server start and after each data pack reload. Each load
 * builds a fresh map and swaps it in with one volatile write, so get sees either the old or the
 * new complete set. A file that fails to parse is logged and left out while the others still load.
 * Each Deck supplies the seeded card order, the card stacks, the common pool and the skip-if-found
 * rule.
 */
package no.garnera.ultimateskyblock.lore;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.progress.Chronicle;

import org.jspecify.annotations.Nullable;

/** The dig decks from the {@code dig_deck/} data folder: per band, the ordered cards — a letter card
 * becomes the LETTER item / a chronicle book, any other card is a plain item — plus a pool of common
 * loot. Reloaded with the data packs. */
public final class DeckData {
    /** heard: deck index of the card inserted at a per-world draw position (-1 = none). */
    public record Deck(String band, List<ItemStack> cards, List<ItemStack> commons, List<String> letters,
                       List<Boolean> skipIfFound, int heard) {
        /** The deck's seeded order, with the heard-card inserted at heardAt when the deck has one. */
        public int[] order(final long worldSeed, final int heardAt) {
            // Decks without a heard-card use the plain seeded order. Otherwise card index heard is
            // placed at draw position heardAt.
            return heard < 0 ? CrewDeck.order(worldSeed, band, cards.size())
                    : CrewDeck.orderWithInsert(worldSeed, band, cards.size(), heard, heardAt);
        }

        public ItemStack card(final int index) {
            // An empty letter string marks an item card, since load stores "" for those; that
            // stack is copied so callers can change it. A letter card becomes the chronicle book
            // for its letter.
            final String letter = letters.get(index);
            return letter.isEmpty() ? cards.get(index).copy()
                    : Chronicle.book(letter);
        }

        /** This card's letter is already found and the card was marked skip-if-found. */
        public boolean skipped(final int index, final Set<String> found) {
            // skipIfFound and letters share the cards' indexes; item cards are always stored as
            // not skippable.
            return skipIfFound.get(index) && found.contains(letters.get(index));
        }
    }

    /**
     * Starts empty, so get returns null for every band until the first load finishes.
     */
    private static volatile Map<String, Deck> decks = Map.of();

    private DeckData() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(DeckData::load);
        // Reloads after every data pack reload, including ones reported as unsuccessful.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, m, ok) -> load(s));
    }

    public static @Nullable Deck get(final String band) {
        return decks.get(band);
    }

    static void load(final MinecraftServer server) {
        final RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // TreeMap keeps the bands sorted by name, so the result does not depend on the order
        // resources are listed.
        final Map<String, Deck> loaded = new TreeMap<>();
        server.getResourceManager()
                .listResources("dig_deck", id -> id.getNamespace().equals("ultimateskyblock") && id.getPath().endsWith(".json"))
                .forEach((id, resource) -> {
                    // The band is the path without the folder prefix and the .json suffix, e.g.
                    // dig_deck/shore.json gives "shore".
                    final String band = id.getPath().substring("dig_deck/".length(), id.getPath().length() - ".json".length());
                    try (Reader reader = resource.openAsReader()) {
                        final var json = JsonParser.parseReader(reader).getAsJsonObject();
                        final List<ItemStack> cards = new ArrayList<>();
                        final List<String> letters = new ArrayList<>();
                        final List<Boolean> skips = new ArrayList<>();
                        int heard = -1;
                        for (final JsonElement card : json.getAsJsonArray("cards")) {
                            final var object = card.getAsJsonObject();
                            if (object.has("letter")) {
                                // If several letter cards are marked heard, the last one wins.
                                if (object.has("heard") && object.get("heard").getAsBoolean()) {
                                    // cards.size() is read before the add, so it equals the index
                                    // of the card about to be added.
                                    heard = cards.size(); // 0-based deck index
                                }
                                // Letter cards store a plain LETTER stack as a placeholder; card()
                                // returns the chronicle book instead.
                                cards.add(new ItemStack(ModItems.LETTER));
                                letters.add(object.get("letter").getAsString());
                                skips.add(object.has("skip_if_found") && object.get("skip_if_found").getAsBoolean());
                            } else {
                                // Parsing through RegistryOps resolves item ids against the
                                // server's registries; getOrThrow throws on a bad item, which
                                // drops the whole deck.
                                cards.add(ItemStack.CODEC.parse(ops, object.get("item")).getOrThrow());
                                letters.add("");
                                skips.add(false);
                            }
                        }
                        final List<ItemStack> commons = new ArrayList<>();
                        // A missing "cards" or "commons" array makes the loop fail, and the catch
                        // below logs it.
                        for (final JsonElement common : json.getAsJsonArray("commons")) {
                            commons.add(ItemStack.CODEC.parse(ops, common).getOrThrow());
                        }
                        // List.copyOf stores unmodifiable lists in the Deck.
                        loaded.put(band, new Deck(band, List.copyOf(cards), List.copyOf(commons), List.copyOf(letters), List.copyOf(skips), heard));
                    } catch (final IOException | RuntimeException e) {
                        // Logs and skips only this file; decks parsed before or after it still go
                        // into the map.
                        UltimateSkyblock.LOGGER.error("Could not load dig deck {}", id, e);
                    }
                });
        // Published with a single assignment, so the map is never seen half-built.
        decks = loaded;
        UltimateSkyblock.LOGGER.info("Loaded {} dig decks", loaded.size());
    }
}
