// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: one loaded mod.
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Optional<ModContainer> containingMod;

    ModContainer(String id, String version, Optional<ModContainer> containingMod) {
        this.metadata = new ModMetadata(id, new Version(version));
        this.containingMod = containingMod;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The mod this one is nested in (jar-in-jar), if any. */
    public Optional<ModContainer> getContainingMod() {
        return containingMod;
    }
}
