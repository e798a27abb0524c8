package no.garnera.ultimateskyblock.oath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The oath paths as data, read from JSON. Shape: oath → paths → deeds, each deed
 * {@code {id, kind, arg, n}}.
 */
public final class OathPathData {
    /**
     * One deed. {@code solo*} is its alternative for a solo player ({@code solo_alt} in the file,
     * as {@code [kind, arg, n]}). {@code soloKind} null means the deed stands as written, alone or not.
     */
    public record Deed(String id, String kind, String arg, int n,
                       @Nullable String soloKind, String soloArg, int soloN) {}

    public record Path(String id, List<Deed> deeds) {}

    private OathPathData() {}

    /**
     * Output keeps the file's oath order, and each oath's path list and each deed list are copied
     * into unmodifiable lists.
     */
    public static Map<String, List<Path>> read(Reader reader) {
        Map<String, List<Path>> out = new LinkedHashMap<>();
        JsonObject oaths = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("oaths");
        for (Map.Entry<String, JsonElement> oath : oaths.entrySet()) {
            List<Path> paths = new ArrayList<>();
            for (JsonElement p : oath.getValue().getAsJsonArray()) {
                JsonObject po = p.getAsJsonObject();
                List<Deed> deeds = new ArrayList<>();
                for (JsonElement d : po.getAsJsonArray("deeds")) {
                    JsonObject o = d.getAsJsonObject();
                    // A solo_alt that is absent or not an array leaves the deed without a solo
                    // alternative; an array shorter than three entries throws.
                    JsonArray alt = o.has("solo_alt") && o.get("solo_alt").isJsonArray()
                            ? o.getAsJsonArray("solo_alt") : null;
                    deeds.add(new Deed(o.get("id").getAsString(), o.get("kind").getAsString(),
                            o.get("arg").getAsString(), o.get("n").getAsInt(),
                            alt == null ? null : alt.get(0).getAsString(),
                            alt == null ? "" : alt.get(1).getAsString(),
                            alt == null ? 0 : alt.get(2).getAsInt()));
                }
                paths.add(new Path(po.get("id").getAsString(), List.copyOf(deeds)));
            }
            out.put(oath.getKey(), List.copyOf(paths));
        }
        return out;
    }
}
