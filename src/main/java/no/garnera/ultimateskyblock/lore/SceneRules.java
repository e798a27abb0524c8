package no.garnera.ultimateskyblock.lore;

import org.jspecify.annotations.Nullable;

/** Rules for scene kinds and revisits. */
public final class SceneRules {
    private SceneRules() {
    }

    /** The last segment of a structure path. */
    public static String kindOf(String structurePath) {
        // With no slash the whole path is returned; "a/b/c" gives "c".
        return structurePath.substring(structurePath.lastIndexOf('/') + 1);
    }

    /** True when the scene was seen before, at least a day ago. */
    public static boolean revisit(long today, @Nullable Long lastSeen) {
        // Same-day sightings and first sightings are not revisits.
        return lastSeen != null && today - lastSeen >= 1;
    }
}
