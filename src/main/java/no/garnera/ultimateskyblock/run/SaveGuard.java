/*
 * Takes a one-time copy of the world's skyblock data files after the server starts when the save
 * has an older schema, then stamps the world as migrated. backupOnce reads the saved schema and
 * the island flag, decide picks the action, and copyChain walks the steps. At each step it calls a
 * Copier that records the pre-stamp version in PREVIOUS and hands off to copyThenStamp. A save
 * newer than this version is only warned about. previousSavedBy lets other code read, for the same
 * server, the version string from before the stamp.
 */
package no.garnera.ultimateskyblock.run;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Schema;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class SaveGuard {

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(SaveGuard::backupOnce);
    }

    private SaveGuard() {}

    /** The schema this version writes. */
    private static final int FLOOR = 3;

    /** Folder for the copy taken when leaving the oldest schemas. */
    private static final String LABEL = "pre-4.0";

    /** The crossing world's version string from before it was stamped. */
    private static final java.util.Map<MinecraftServer, String> PREVIOUS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    public static String previousSavedBy(MinecraftServer server) {
        var kept = PREVIOUS.get(server);
        // A server that recorded nothing in this run has no entry, so the value is read from the
        // saved state through peek instead.
        return kept != null ? kept : SkyblockState.peek(server).savedBy();
    }

    public static void backupOnce(MinecraftServer server) {
        SkyblockState state = SkyblockState.get(server);
        // decide runs here only to catch a newer save; copyChain calls it again before each step.
        Action action = decide(state.schema(), state.islandPlaced(), FLOOR);
        if (action == Action.WARN_NEWER) {
            UltimateSkyblock.LOGGER.warn("Voidhome: this world was saved by a later version (schema {}, written by {}); it loads what this version understands and its data files are not copied", state.schema(), state.savedBy());
            return;
        }
        Path world = server.getWorldPath(LevelResource.ROOT);
        // Copies are taken from <world>/data/ultimateskyblock, and each kept folder is resolved
        // inside it, as the log line in copyThenStamp shows.
        Path dir = world.resolve("data").resolve("ultimateskyblock");
        String version = no.garnera.ultimateskyblock.core.WorldAge.currentVersion();
        // Captured before any stamp, so PREVIOUS gets the version that wrote the save rather than
        // the one markMigrated writes.
        String before = state.savedBy();
        // COPY and COPY_PRE_41 share this body; the chain hands over the folder for each step.
        copyChain(state::schema, state.islandPlaced(), FLOOR, (folder, schemaAfter) -> {
            // Put before the copy is tried, so previousSavedBy reports the old version even when
            // the copy fails or the guard is off; putIfAbsent keeps the first value if this runs
            // again for the same server.
            PREVIOUS.putIfAbsent(server, before);
            return copyThenStamp(dir, world, folder,
                    SkyblockConfig.get().saveGuardEnabled, () -> state.markMigrated(version, schemaAfter));
        });
    }

    public enum Action { COPY, COPY_PRE_41, SKIP, WARN_NEWER }

    /**
     * The newer check comes first, so a newer save warns even without an island. With current 3, a
     * schema Schema.newer reports as newer gives WARN_NEWER, schema 3 or no island gives SKIP, 2
     * gives COPY_PRE_41, and 1 or 0 gives COPY.
     */
    public static Action decide(int saveSchema, boolean islandPlaced, int current) {
        if (Schema.newer(saveSchema, current)) return Action.WARN_NEWER;
        if (!islandPlaced || saveSchema >= current) return Action.SKIP;
        return saveSchema == 2 ? Action.COPY_PRE_41 : Action.COPY;
    }

    /**
     * One kept layer per crossing, walked in order, each in its own folder. A layer is stamped only
     * after its copy lands, so a failed or skipped copy leaves the world on the last finished step
     * and the next start retries from there. Returns the folders that were kept.
     */
    static java.util.List<String> copyChain(java.util.function.IntSupplier saveSchema, boolean islandPlaced,
            int current, Copier copier) {
        var done = new java.util.ArrayList<String>();
        // The schema is re-read through the supplier on every pass, so the loop moves on only as
        // far as markMigrated moves it. From schema 1 with an island, COPY goes to pre-4.0 and
        // stamps 2, COPY_PRE_41 goes to SaveCopy.FOLDER_41 and stamps 3, and then the result is
        // SKIP, with both folders returned.
        Action action = decide(saveSchema.getAsInt(), islandPlaced, current);
        while (action == Action.COPY || action == Action.COPY_PRE_41) {
            boolean first = action == Action.COPY;
            String folder = first ? LABEL : SaveCopy.FOLDER_41;
            try {
                // A COPY step stamps schema 2 so that the next pass takes the pre-4.1 step. A
                // false return, as when the guard is disabled, ends the chain quietly with the
                // folders finished so far.
                if (!copier.copy(folder, first ? 2 : current)) return done;
            } catch (java.io.IOException | RuntimeException e) {
                UltimateSkyblock.LOGGER.warn("Voidhome: could not copy this world's data files to {}; the world stays unstamped and the next start retries", folder, e);
                return done;
            }
            done.add(folder);
            action = decide(saveSchema.getAsInt(), islandPlaced, current);
        }
        return done;
    }

    @FunctionalInterface
    public interface Copier {
        /**
         * True once the folder is copied and the world is stamped with schemaAfter; false stops
         * the chain without a warning.
         */
        boolean copy(String folder, int schemaAfter) throws java.io.IOException;
    }

    public static boolean copyThenStamp(Path dir, boolean enabled, Runnable markMigrated) throws java.io.IOException {
        return copyThenStamp(dir, null, enabled, markMigrated);
    }

    public static boolean copyThenStamp(Path dir, Path world, boolean enabled, Runnable markMigrated) throws java.io.IOException {
        return copyThenStamp(dir, world, LABEL, enabled, markMigrated);
    }

    public static boolean copyThenStamp(Path dir, Path world, String folder, boolean enabled, Runnable markMigrated) throws java.io.IOException {
        // A disabled guard copies and stamps nothing, so the world keeps its old schema and the
        // same decision is made again at the next start.
        if (!enabled) return false;
        int copied = SaveCopy.copyOnce(dir, world, "ultimateskyblock", folder);
        // The label drops the first four characters, so pre-4.0 is logged as 4.0.
        UltimateSkyblock.LOGGER.info("Voidhome {}: kept {} data files of this world in {}", folder.substring("pre-".length()), copied, dir.resolve(folder));
        // Reached only after copyOnce returns; an IOException from it propagates past this line
        // and the world stays unstamped.
        markMigrated.run();
        return true;
    }
}
