package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The lore catalog: every id, what kind of discovery it is, and the voiced echo line that describes it, parsed from lore_entries.json and echoes.json. */
public final class LoreIndex {
    /** What kind of discovery each id is, derived once from the id's prefix and the echo file that names its line. */
    public enum Kind { SCENE, ALCHEMY, DIG, LEGEND, LETTER, OATH }

    /**
     * Key order is insertion order: catalog entries first, in file order, then ids derived from
     * echo keys; ids() and knownIds() depend on it.
     */
    private final Map<String, Kind> kinds = new LinkedHashMap<>();
    // id -> the echo key that describes this id (legend/<id>, letter/<id>, oath/<n>)
    private final Map<String, String> echoes = new LinkedHashMap<>();

    private LoreIndex(JsonObject lore, JsonObject echoJson) {
        JsonObject voiced = echoJson.getAsJsonObject("echoes");
        for (JsonElement e : lore.getAsJsonArray("entries")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            // Prefix wins over the echo file: a "scene_" id stays SCENE even if a legend echo
            // names it. An id with no known prefix and no legend echo falls to LETTER.
            Kind kind = id.startsWith("scene_") ? Kind.SCENE
                : id.startsWith("alchemy_") ? Kind.ALCHEMY
                : id.startsWith("dig_") ? Kind.DIG
                : (voiced.has("legend/" + id) ? Kind.LEGEND : Kind.LETTER);
            kinds.put(id, kind);
            // A LETTER from the catalog gets an echo only if "letter/<id>" exists, so it may have
            // none; OATH never comes from the catalog.
            if (kind == Kind.LEGEND && voiced.has("legend/" + id)) {
                echoes.put(id, "legend/" + id);
            } else if (kind == Kind.LETTER && voiced.has("letter/" + id)) {
                echoes.put(id, "letter/" + id);
            }
        }
        // letters and oaths with no catalog entry get an id derived from their echo key
        for (Map.Entry<String, JsonElement> e : voiced.entrySet()) {
            // Skips letter keys already claimed by a catalog entry, so a catalog letter "x" and
            // echo "letter/x" give one id, not also "letter_x".
            if (e.getKey().startsWith("letter/") && !echoes.containsValue(e.getKey())) {
                // An uncatalogued echo "letter/7" becomes the id "letter_7". If the catalog
                // already has that id, put overwrites its kind but keeps its place in the order.
                kinds.put("letter_" + e.getKey().substring("letter/".length()), Kind.LETTER);
                echoes.put("letter_" + e.getKey().substring("letter/".length()), e.getKey());
            } else if (e.getKey().startsWith("oath/")) {
                // Oath keys are not checked against catalog entries: "oath/3" always becomes
                // "oath_3".
                kinds.put("oath_" + e.getKey().substring("oath/".length()), Kind.OATH);
                echoes.put("oath_" + e.getKey().substring("oath/".length()), e.getKey());
            }
        }
    }

    public static LoreIndex parse(String loreJson, String echoesJson) {
        return new LoreIndex(JsonParser.parseString(loreJson).getAsJsonObject(),
            JsonParser.parseString(echoesJson).getAsJsonObject());
    }

    /**
     * A missing resource gives a null stream, which fails inside the try and surfaces as
     * IllegalStateException naming the path, as does malformed JSON.
     */
    private static JsonObject read(String path) {
        try (InputStream in = LoreIndex.class.getResourceAsStream(path);
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("could not read " + path, e);
        }
    }

    /** Every entry, in authored order. */
    public List<String> ids() { return new ArrayList<>(kinds.keySet()); }

    public Kind kind(String id) { return kinds.get(id); }

    /** The Knowledge title key. Letters and oaths have their titles under the knowledge screen; every other id uses its lore entry key. */
    public String nameKey(String id) {
        return (id.startsWith("letter_") || id.startsWith("oath_"))
            ? "screen.ultimateskyblock.knowledge.lore.name." + id
            : "lore.ultimateskyblock.entry." + id;
    }

    /** The voiced line that describes this entry, if any. */
    public Optional<String> echo(String id) { return Optional.ofNullable(echoes.get(id)); }

    /** Whether the given atoms make this entry known; unknown ids are never known. */
    public boolean known(String id, Set<String> atoms) {
        String echo = echoes.get(id);
        // Checked before the kind, so any id with a heard echo is known whatever its kind-specific
        // atom says.
        if (echo != null && atoms.contains("echo:" + echo)) return true;   // hearing the echo always counts
        Kind kind = kinds.get(id);
        if (kind == null) return false;
        return switch (kind) {
            // For "scene_well" the atom is "stand:well"; the prefix is stripped because the kind
            // was derived from it.
            case SCENE -> atoms.contains("stand:" + id.substring("scene_".length()));
            case ALCHEMY -> atoms.contains("alchemy:" + id.substring("alchemy_".length()));
            // the whole set of sherds, or any single dig of this site
            case DIG -> atoms.contains("sherds:" + id.substring("dig_".length()))
                || atoms.stream().anyMatch(a -> a.startsWith("dig:" + id.substring("dig_".length()) + ":"));
            case LEGEND -> atoms.contains("legend:" + id);
            // Letters derived from echo keys ("letter_" ids) have no letter atom, so only their
            // echo makes them known.
            case LETTER -> !id.startsWith("letter_") && atoms.contains("letter:" + id);
            case OATH -> false;  // oaths are known only through their echo
        };
    }

    /** Every known id, in authored order. */
    public List<String> knownIds(Set<String> atoms) {
        List<String> out = new ArrayList<>();
        for (String id : kinds.keySet()) if (known(id, atoms)) out.add(id);
        return out;
    }

    private static LoreIndex shared;

    /** Loaded lazily from the bundled data files. */
    public static synchronized LoreIndex shared() {
        // Synchronized, so the files are read at most once even with concurrent first callers. A
        // read failure leaves shared null, so the next call retries.
        if (shared == null) shared = new LoreIndex(
            read("/data/ultimateskyblock/lore_entries.json"),
            read("/data/ultimateskyblock/echoes.json"));
        return shared;
    }
}
