package no.garnera.ultimateskyblock.mechanic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/** data/ultimateskyblock/alchemy_rules.json: the rules, and one row per process. */
public final class AlchemyRules {
    /** One process: its element, its thing, what it makes and the element of what it makes. */
    public record Row(String element, String thing, String makes, String makesElement) {
    }

    /**
     * Each field is volatile and replaced whole, never changed in place, so readers on other
     * threads see either the old table or the new one.
     */
    private static volatile Map<String, Row> rows = Map.of();
    private static volatile List<String> rules = List.of();
    /**
     * While false, accepts() lets every process through, so a missing or broken file does not
     * block any process.
     */
    private static volatile boolean loaded;
    private static volatile int errors;

    private AlchemyRules() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(AlchemyRules::load);
        // Reloads after every data pack reload, even an unsuccessful one, so the table follows the
        // current resources.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    /** True when the rules table names the process. */
    public static boolean has(String process) {
        return rows.containsKey(process);
    }

    /** True when the rules are not loaded, or the loaded table names the process. */
    public static boolean accepts(String process) {
        return !loaded || rows.containsKey(process);
    }

    /** The row for one process, or null when the table does not name it. */
    public static Row row(String process) {
        return rows.get(process);
    }

    /** Every rule, as translation keys, in file order. */
    public static List<String> ruleKeys() {
        return rules;
    }

    static void load(MinecraftServer server) {
        server.getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "alchemy_rules.json"))
                .ifPresentOrElse(resource -> {
                    try (Reader reader = resource.openAsReader()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        // A TreeMap keeps the processes sorted by name.
                        Map<String, Row> loaded = new TreeMap<>();
                        // A missing "processes" or a missing field throws and is caught below, so
                        // no partial table is stored.
                        for (var e : json.getAsJsonObject("processes").entrySet()) {
                            JsonObject p = e.getValue().getAsJsonObject();
                            loaded.put(e.getKey(), new Row(
                                    p.get("element").getAsString(),
                                    p.get("thing").getAsString(),
                                    p.get("makes").getAsString(),
                                    p.get("makes_element").isJsonNull() ? ""
                                            : p.get("makes_element").getAsString()));
                        }
                        List<String> keys = new ArrayList<>();
                        json.getAsJsonArray("rules").forEach(k -> keys.add(k.getAsString()));
                        // Assigned only after the whole file parses, so a failure keeps the
                        // previous rows and rules.
                        rows = loaded;
                        rules = List.copyOf(keys);
                        // Qualified because the local map is also named loaded.
                        AlchemyRules.loaded = true;
                    } catch (IOException | RuntimeException ex) { // a field of the wrong type is as broken as a missing one
                        failed(ex);
                    }
                }, () -> missing("alchemy_rules.json is not in the data pack"));
    }

    static void missing(String why) {
        errors++;
        // Marks the rules unloaded but leaves the previous rows, so has() and row() can still
        // answer from them.
        loaded = false;
        UltimateSkyblock.LOGGER.error("Alchemy rules table not loaded, every process is accepted: {}", why);
    }

    private static void failed(Exception ex) {
        errors++;
        loaded = false;
        UltimateSkyblock.LOGGER.error("Could not read alchemy_rules.json, every process is accepted", ex);
    }

    static int errorsLogged() {
        return errors;
    }

    /**
     * Stores the given map and list as they are, without copying.
     */
    static void setForTests(Map<String, Row> table, List<String> ruleKeys) {
        rows = table;
        rules = ruleKeys;
        loaded = true;
    }

    /** Clears the table and marks the rules as not loaded. */
    static void resetForTests() {
        rows = Map.of();
        rules = List.of();
        loaded = false;
    }
}
