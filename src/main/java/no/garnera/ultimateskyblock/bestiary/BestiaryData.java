package no.garnera.ultimateskyblock.bestiary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

/**
 * Static knowledge about monster kinds: which entities get a page, their names, and the entries
 * loaded from data. Kind ids are the entity's registry id as a string.
 */
public final class BestiaryData {

    /**
     * A loaded Bestiary entry: {@code entity}, {@code bracket}, optional {@code family} (defaults to
     * the kind), {@code tell}, {@code trick} and {@code rare}.
     */
    public record Entry(String kind, Bracket bracket, String family, boolean rare, String tell, String trick) {
    }

    /** Force a kind into the bestiary. */
    public static final TagKey<EntityType<?>> INCLUDE = TagKey.create(Registries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "bestiary/include"));

    /** Keep a kind out of the bestiary. */
    public static final TagKey<EntityType<?>> EXCLUDE = TagKey.create(Registries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "bestiary/exclude"));

    /**
     * Swapped whole on load, so readers see either the old or the new complete map, never a
     * partial one.
     */
    private static volatile Map<String, Entry> entries = Map.of();
    /**
     * Concurrent set so the warn-once check holds if kinds are looked up off the server thread.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private BestiaryData() {
    }

    /** Whether this entity gets a Bestiary page: non-player living enemies or included kinds, unless excluded. */
    public static boolean counts(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player) return false;
        // Exclusion wins over both the enemy check and the include tag.
        if (entity.is(EXCLUDE)) return false;
        return entity instanceof Enemy || entity.is(INCLUDE);
    }

    /** The stable ledger key for an entity: its entity-type registry id, e.g. {@code minecraft:zombie}. */
    public static String kind(Entity entity) {
        // Used as the ledger key, so renaming a registry id orphans stored pages for that kind.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /** Display name for a kind id, falling back to the raw id for unknown types. */
    public static Component name(String kindId) {
        Identifier id = Identifier.tryParse(kindId);
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // Unknown or malformed ids show as their raw text instead of failing.
        return type == null ? Component.literal(kindId) : type.getDescription();
    }

    public static @Nullable EntityType<?> type(String kindId) {
        Identifier id = Identifier.tryParse(kindId);
        return id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }

    /** The loaded entry for a kind, if any. */
    public static @Nullable Entry entry(String kindId) {
        return entries.get(kindId);
    }

    /** The kind's bracket — Common for any kind without its own entry. */
    public static Bracket bracket(String kindId) {
        Entry entry = entries.get(kindId);
        if (entry != null) return entry.bracket();
        // Warn once per kind, and only once any entries have loaded.
        if (!entries.isEmpty() && WARNED.add(kindId)) {
            UltimateSkyblock.LOGGER.warn("The Bestiary has no generated page for {}; it counts as Common", kindId);
        }
        return Bracket.COMMON;
    }

    /** The rank thresholds of the kind's bracket. */
    public static int[] thresholds(String kindId) {
        return bracket(kindId).thresholds();
    }

    /** Whether this kind's entry is marked rare. */
    public static boolean rare(String kindId) {
        Entry entry = entries.get(kindId);
        return entry != null && entry.rare();
    }

    /** All loaded entries by kind. */
    public static Map<String, Entry> all() {
        return entries;
    }

    /** Loads every Bestiary entry from the data pack. Malformed files are logged and skipped. */
    static void load(MinecraftServer server) {
        Map<String, Entry> loaded = new HashMap<>();
        // Every matching json under bestiary in all namespaces is read; a later file for the same
        // entity replaces an earlier one.
        server.getResourceManager().listResources("bestiary", id -> id.getPath().endsWith(".json"))
            .forEach((id, resource) -> {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String kind = json.get("entity").getAsString();
                    Bracket bracket = Bracket.byId(json.get("bracket").getAsString());
                    // An unknown bracket is turned into an exception so the catch below logs and
                    // skips the file.
                    if (bracket == null) throw new IllegalArgumentException("unknown bracket " + json.get("bracket"));
                    String family = json.has("family") ? json.get("family").getAsString() : kind;
                    String tell = json.has("tell") ? json.get("tell").getAsString() : "";
                    String trick = json.has("trick") ? json.get("trick").getAsString() : "";
                    loaded.put(kind, new Entry(kind, bracket, family,
                        json.has("rare") && json.get("rare").getAsBoolean(), tell, trick));
                } catch (IOException | RuntimeException e) {
                    UltimateSkyblock.LOGGER.error("Could not load Bestiary page {}", id, e);
                }
            });
        entries = Map.copyOf(loaded);
        // Cleared so kinds still lacking a page after a reload warn once again.
        WARNED.clear();
        UltimateSkyblock.LOGGER.info("Loaded {} Bestiary pages", loaded.size());
    }
}
