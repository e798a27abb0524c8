// Stand-in for Minecraft's net.minecraft.tags.TagLoader: reads a registry's tag files, data/<namespace>/tags/<registry>/
// <path>.json ({"replace": false, "values": ["<id>", "#<tag>", {"id": "<id or #tag>", "required": false}]}), and binds
// them in the registry on top of the members the stand-in binds itself (replace drops those). Ids the registry does
// not hold are left out.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TagLoader {
    private TagLoader() {}

    public static <T> void loadTags(ResourceManager resources, Registry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, JsonObject> files = new LinkedHashMap<>();
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier tag = file.withPath(path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                files.put(tag, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                System.err.println("[stand-in] couldn't read tag " + tag + " of " + registry.key().identifier() + ": " + e);
            }
        });
        Map<Identifier, List<Holder<T>>> resolved = new HashMap<>();
        for (Identifier tag : files.keySet()) resolve(registry, files, tag, resolved, new HashSet<>());
        files.forEach((tag, file) -> registry.bindTag(TagKey.create(registry.key(), tag), resolved.get(tag), replaces(file)));
    }

    private static boolean replaces(JsonObject file) {
        return file.has("replace") && file.get("replace").getAsBoolean();
    }

    /** The tag's members: its file's values (the members of a "#tag" value, recursively) after the bound ones. */
    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<Identifier, JsonObject> files, Identifier tag,
            Map<Identifier, List<Holder<T>>> resolved, Set<Identifier> visiting) {
        List<Holder<T>> done = resolved.get(tag);
        if (done != null) return done;
        List<Holder<T>> out = new ArrayList<>();
        JsonObject file = files.get(tag);
        if (file == null || !replaces(file)) registry.getTagOrEmpty(TagKey.create(registry.key(), tag)).forEach(out::add);
        if (file != null && visiting.add(tag)) {
            for (JsonElement value : file.getAsJsonArray("values")) {
                // The "required" flag is not read, so a missing id is dropped either way; the game
                // skips a whole tag whose required entries are missing.
                String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                List<Holder<T>> members = new ArrayList<>();
                if (id.startsWith("#")) members.addAll(resolve(registry, files, Identifier.parse(id.substring(1)), resolved, visiting));
                else registry.get(Identifier.parse(id)).ifPresent(members::add);
                for (Holder<T> h : members) if (!out.contains(h)) out.add(h);
            }
        }
        resolved.put(tag, out);
        return out;
    }
}
