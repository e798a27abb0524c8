/*
 * Loads ghost remains entries from JSON files under the ghost_remains resource folder at server
 * start and after each data pack reload. Each file becomes one Entry named by its path inside the
 * folder, without .json. A file that fails to read or parse is logged and left out while the rest
 * load. The new map is built apart and swapped into the volatile field in one assignment, so a
 * reader sees either the old map or the new one whole.
 */
package no.garnera.ultimateskyblock.lore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * Ghost remains definitions, loaded from the {@code ghost_remains} resource folder on server start
 * and data pack reload.
 */
public final class RemainsData {
    /** A figure kept at a site: its id, entity, position, held item, affix and keepsakes. */
    public record Keeper(String id, String entity, BlockPos at, String hand, String affix,
            List<String> keepsake) {
    }

    public record Entry(
            String name,
            /** Structure id this entry attaches to. */
            String structure,
            String band,
            String template,
            /** Processor list id; empty places with the air-only processor. */
            String processors,
            BlockPos lantern,
            BlockPos lodestone,
            Optional<Keeper> keeper,
            /** Stronghold piece id naming the room to place in; empty for other sites. */
            String piece,
            /** The footprint used to fit the scene onto a stronghold floor. */
            int width,
            int depth
    ) {
        /**
         * An entry is a stronghold entry exactly when it names a piece.
         */
        public boolean stronghold() {
            return !piece.isEmpty();
        }
    }

    /**
     * Empty until the first load finishes.
     */
    private static volatile Map<String, Entry> entries = Map.of();

    private RemainsData() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(RemainsData::load);
        // Reloads after every data pack reload, whether or not it succeeded.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    public static Map<String, Entry> entries() {
        return entries;
    }

    static void load(MinecraftServer server) {
        // Sorted by name, which fixes the order Remains tries entries in.
        Map<String, Entry> loaded = new TreeMap<>();
        server.getResourceManager().listResources("ghost_remains", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            // Strips the folder and the extension: "ghost_remains/tower/old.json" becomes
            // "tower/old".
            String name = id.getPath().substring("ghost_remains/".length(), id.getPath().length() - ".json".length());
            try (Reader reader = resource.openAsReader()) {
                loaded.put(name, parse(name, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException e) {
                UltimateSkyblock.LOGGER.error("Could not load ghost remains {}", id, e);
            }
        });
        entries = loaded;
        UltimateSkyblock.LOGGER.info("Loaded {} ghost remains", loaded.size());
    }

    /**
     * Required fields are structure, a non-empty templates array (only its first item is used)
     * and, when a keeper is present, all of the keeper's fields. band, processors and piece
     * default to empty, lantern and lodestone to BlockPos.ZERO, and footprint to 0 by 0.
     */
    static Entry parse(String name, JsonObject json) {
        Optional<Keeper> keeper = Optional.empty();
        if (json.has("keeper")) {
            JsonObject k = json.getAsJsonObject("keeper");
            List<String> keepsake = new ArrayList<>();
            for (JsonElement e : k.getAsJsonArray("keepsake")) {
                keepsake.add(e.getAsString());
            }
            keeper = Optional.of(new Keeper(k.get("id").getAsString(), k.get("entity").getAsString(), pos(k.getAsJsonArray("at")),
                    k.get("hand").getAsString(), k.get("affix").getAsString(), List.copyOf(keepsake)));
        }
        // The footprint is read as [width, depth].
        JsonArray footprint = json.has("footprint") ? json.getAsJsonArray("footprint") : null;
        return new Entry(
                name,
                json.get("structure").getAsString(),
                json.has("band") ? json.get("band").getAsString() : "",
                json.getAsJsonArray("templates").get(0).getAsString(),
                json.has("processors") ? json.get("processors").getAsString() : "",
                json.has("lantern") ? pos(json.getAsJsonArray("lantern")) : BlockPos.ZERO,
                json.has("lodestone") ? pos(json.getAsJsonArray("lodestone")) : BlockPos.ZERO,
                keeper,
                json.has("piece") ? json.get("piece").getAsString() : "",
                footprint == null ? 0 : footprint.get(0).getAsInt(),
                footprint == null ? 0 : footprint.get(1).getAsInt());
    }

    /** Positions are stored as [x, z, y]. */
    private static BlockPos pos(JsonArray cell) {
        // [3, 5, 1] becomes x 3, y 1, z 5.
        return new BlockPos(cell.get(0).getAsInt(), cell.get(2).getAsInt(), cell.get(1).getAsInt());
    }
}
