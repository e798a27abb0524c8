// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game dir ./run, config dir ./run/config, and the mods the launcher adds.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("run").toAbsolutePath();
    private volatile boolean development = true;
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** For the launcher: where the game folder is (default ./run). */
    public void setGameDir(Path dir) {
        this.gameDir = dir.toAbsolutePath();
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    /** For the launcher: whether this run counts as a development environment (default true). */
    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(new ArrayList<>(mods.values()));
    }

    /** For the launcher: marks a mod as loaded; returns its container. */
    public ModContainer addMod(String id, String version) {
        ModContainer mod = new ModContainer(id, version, Optional.empty());
        mods.put(id, mod);
        return mod;
    }
}
