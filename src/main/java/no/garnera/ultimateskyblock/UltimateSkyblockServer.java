/*
 * On a dedicated server only, asks WorldArchiver to archive the last run in the game directory
 * when that was requested; a non-null path means an archive was made.
 */
package no.garnera.ultimateskyblock;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import no.garnera.ultimateskyblock.run.WorldArchiver;

public class UltimateSkyblockServer implements DedicatedServerModInitializer {

    @Override
    public void onInitializeServer() {
        try {
            Path archived =
                    WorldArchiver.archiveIfRequested(FabricLoader.getInstance().getGameDir(), Instant.now());
            if (archived != null) {
                UltimateSkyblock.LOGGER.info("Archived the last run to {}; the server makes a fresh island now", archived);
            }
        } catch (IOException | RuntimeException e) {
            UltimateSkyblock.LOGGER.error("Could not archive the last run; the old world stays in place", e);
        }
    }
}
