// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: the server's data files. Files are
// added with put() or found on the class path (folders and jars) under data/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class MultiPackResourceManager implements CloseableResourceManager {
    private static final ClassLoader LOADER = MultiPackResourceManager.class.getClassLoader();
    private final Map<Identifier, Resource> resources = new ConcurrentHashMap<>();
    private List<String> classPathNames;

    /** Adds (or replaces) a data file with the given text. */
    public void put(Identifier id, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Added files all get one fixed source pack id, whereas Minecraft's resources name the
        // pack they were read from.
        resources.put(id, new Resource("stand-in", () -> new ByteArrayInputStream(bytes)));
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        Resource r = resources.get(id);
        if (r != null) return Optional.of(r);
        String path = "data/" + id.getNamespace() + "/" + id.getPath();
        if (LOADER.getResource(path) == null) return Optional.empty();
        return Optional.of(classPathResource(path));
    }

    /** The files under data/<namespace>/<folder>/ on the class path and the added ones (which win), filtered, sorted by id. */
    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        for (String name : classPathNames()) {
            int slash = name.indexOf('/', "data/".length());
            if (slash < 0) continue;
            String namespace = name.substring("data/".length(), slash);
            String path = name.substring(slash + 1);
            if (!path.startsWith(prefix)) continue;
            Identifier id = Identifier.tryParse(namespace + ":" + path);
            if (id != null && filter.test(id)) out.putIfAbsent(id, classPathResource(name));
        }
        resources.forEach((id, r) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, r);
        });
        return out;
    }

    private static Resource classPathResource(String name) {
        return new Resource("classpath", () -> {
            InputStream in = LOADER.getResourceAsStream(name);
            if (in == null) throw new java.io.FileNotFoundException(name);
            return in;
        });
    }

    /** Every file under data/ in the class path's folders and jars, as "data/<namespace>/<path>"; read once. */
    private synchronized List<String> classPathNames() {
        if (classPathNames != null) return classPathNames;
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = LOADER.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile)
                                .forEach(f -> names.add("data/" + dir.relativize(f).toString().replace(java.io.File.separatorChar, '/')));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith("data/"))
                                .forEach(e -> names.add(e.getName()));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("listing data/ on the class path", e);
        }
        classPathNames = List.copyOf(names);
        return classPathNames;
    }

    /**
     * Does nothing in this stub; Minecraft's MultiPackResourceManager closes each of its packs
     * here.
     */
    @Override
    public void close() {}
}
