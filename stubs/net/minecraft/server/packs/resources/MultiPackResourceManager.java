// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: the server's data files. Files are
// added with put() or found on the classpath under data/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final Map<Identifier, Resource> resources = new ConcurrentHashMap<>();

    /** Adds (or replaces) a data file with the given text. */
    public void put(Identifier id, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        resources.put(id, new Resource("stand-in", () -> new ByteArrayInputStream(bytes)));
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        Resource r = resources.get(id);
        if (r != null) return Optional.of(r);
        String path = "data/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource("classpath", () -> {
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) throw new java.io.FileNotFoundException(path);
            return in;
        }));
    }

    /** The added files under the folder whose ids pass the filter, sorted by id. */
    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        resources.forEach((id, r) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, r);
        });
        return out;
    }

    @Override
    public void close() {}
}
