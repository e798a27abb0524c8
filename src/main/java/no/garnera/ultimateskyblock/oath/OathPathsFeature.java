/*
 * Plugs oath paths into the feature framework by registering OathPaths and reporting its tick
 * timer label. It flags an isolation problem when an oath_paths.dat save file exists in a world
 * that is not a Skyblock world.
 */
package no.garnera.ultimateskyblock.oath;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class OathPathsFeature implements Feature {

    @Override
    public String id() { return "oathpaths"; }

    @Override
    public void register() {
        OathPaths.register();
    }

    @Override
    public List<String> perfLabels() {
        return List.of(OathPaths.TICK_LABEL);
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        if (SkyblockState.isSkyblock(server)) return List.of();
        var file = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("ultimateskyblock").resolve("oath_paths.dat");
        return Files.exists(file) ? List.of("oath_paths.dat exists in a world that is not a Skyblock world") : List.of();
    }
}
