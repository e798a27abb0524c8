package no.garnera.ultimateskyblock.client.boss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * What a boss LOOKS like: the skin texture and the eyes texture, per boss id.
 *
 * <p>Read from the encounter data ONCE, lazily, and never again. A boss that
 * cannot be found in it, or a file that cannot be read, gives no skin and no
 * eyes.
 */
public final class BossLooks {

    /**
     * Textures are looked up as ultimateskyblock:textures/entity/boss/<name>.png.
     */
    private static final String PREFIX = "textures/entity/boss/";

    private record Look(@Nullable Identifier skin, @Nullable Identifier eyes) {}

    /**
     * Null until the first lookup; volatile so that a reader outside the lock sees a fully built
     * map.
     */
    private static volatile Map<String, Look> looks;
    /** The ids of mobs that are ever given eyes, precomputed from every boss in
     *  the encounter data: a mob reaches the registration callback once, long
     *  before any worn boss exists to be looked up. */
    private static volatile Set<String> eyeMobs;

    private BossLooks() {}

    public static @Nullable Identifier skin(String boss) {
        Look look = table().get(boss);
        return look == null ? null : look.skin();
    }

    public static @Nullable Identifier eyes(String boss) {
        Look look = table().get(boss);
        return look == null ? null : look.eyes();
    }

    /** Namespaced ids like {@code "minecraft:warden"}, the form the registration
     *  callback announces. */
    public static Set<String> eyeMobs() {
        // Called only for its side effect of making sure the data has been loaded.
        table();
        return eyeMobs;
    }

    /**
     * Double-checked lazy load: only the first caller takes the lock, and later ones read the
     * volatile field.
     */
    private static Map<String, Look> table() {
        Map<String, Look> now = looks;
        if (now == null) {
            synchronized (BossLooks.class) {
                // The check is repeated under the lock, so two first callers never both load.
                if (looks == null) load();
                now = looks;
            }
        }
        return now;
    }

    private static void load() {
        Map<String, Look> out = new HashMap<>();
        Set<String> mobs = new HashSet<>();
        try (InputStream in = BossLooks.class.getResourceAsStream(
                "/data/ultimateskyblock/encounters.json")) {
            // A missing resource gives empty tables, not an error.
            if (in != null) {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("bosses")) {
                    JsonObject boss = e.getAsJsonObject();
                    JsonObject look = boss.has("look") ? boss.getAsJsonObject("look") : new JsonObject();
                    Identifier skin = texture(look, "skin");
                    Identifier eyes = texture(look, "eyes");
                    // A duplicate boss id replaces the earlier entry.
                    out.put(boss.get("id").getAsString(), new Look(skin, eyes));
                    // Only bosses that have eyes and name a mob add that mob to eyeMobs.
                    if (eyes != null && boss.has("mob") && !boss.get("mob").isJsonNull()) {
                        mobs.add(boss.get("mob").getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A broken file gives no looks at all.
            out.clear();
            // Cleared so a half-read file leaves no partial data behind.
            mobs.clear();
        }
        // eyeMobs is published before looks, so any caller that sees looks as non-null also sees
        // eyeMobs.
        eyeMobs = Set.copyOf(mobs);
        looks = Map.copyOf(out);
    }

    private static @Nullable Identifier texture(JsonObject look, String key) {
        // A missing key or JSON null gives null, e.g. "skin": "ogre" becomes
        // textures/entity/boss/ogre.png.
        return look.has(key) && !look.get(key).isJsonNull()
                ? Identifier.fromNamespaceAndPath("ultimateskyblock", PREFIX + look.get(key).getAsString() + ".png")
                : null;
    }
}
