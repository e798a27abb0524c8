package no.garnera.ultimateskyblock.callback;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * The band table from {@code lore/bands.json}: the band of each islet kind.
 * Loaded on server start and datapack reload so it follows the datapack.
 */
public final class Bands {

    /**
     * Replaced whole on each load, never mutated, so readers on other threads see either the old
     * table or the new one.
     */
    private static volatile Map<String, String> BANDS = Map.of();

    private Bands() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(Bands::load);
        // A failed reload still reloads the table; the last good table stays if the file can't be
        // read.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    /** The band for an islet kind, or "" when the table doesn't know the kind. */
    public static String bandOf(String kind) {
        return BANDS.getOrDefault(kind, "");
    }

    static void load(MinecraftServer server) {
        var resource = server.getResourceManager().getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "lore/bands.json"));
        // With no resource the previous table is kept, not cleared.
        resource.ifPresent(r -> {
            try (Reader reader = r.openAsReader()) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                var table = new HashMap<String, String>();
                for (var entry : json.getAsJsonObject("islets").entrySet()) {
                    table.put(entry.getKey(), entry.getValue().getAsString());
                }
                // Published only after every entry parsed, so a bad entry leaves the old table in
                // place.
                BANDS = Map.copyOf(table);
            } catch (IOException | RuntimeException e) {
                UltimateSkyblock.LOGGER.error("Could not read lore/bands.json", e);
            }
        });
    }

    /** Test-only seam: install a table without a resource manager. */
    static void setForTests(Map<String, String> bands) {
        BANDS = Map.copyOf(bands);
    }
}
