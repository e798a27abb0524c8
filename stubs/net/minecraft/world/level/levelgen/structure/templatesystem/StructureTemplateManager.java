// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: the
// structure templates by id, each read the first time it is asked for from the data file
// data/<namespace>/structure/<path>.nbt (gzipped NBT, as the game writes it) and kept until the data packs reload.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final Map<Identifier, Optional<StructureTemplate>> templates = new HashMap<>();
    private ResourceManager resources;

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    public synchronized Optional<StructureTemplate> get(Identifier id) {
        return templates.computeIfAbsent(id, this::read);
    }

    public synchronized StructureTemplate getOrCreate(Identifier id) {
        Optional<StructureTemplate> found = get(id);
        if (found.isPresent()) return found.get();
        StructureTemplate made = new StructureTemplate();
        templates.put(id, Optional.of(made));
        return made;
    }

    public synchronized void remove(Identifier id) {
        templates.remove(id);
    }

    /** A data pack reload: the templates are read again from the new data when next asked for. */
    public synchronized void onResourceManagerReload(ResourceManager resources) {
        this.resources = resources;
        templates.clear();
    }

    private Optional<StructureTemplate> read(Identifier id) {
        // Reads only the data pack file; Minecraft's manager looks first in the world's generated
        // structures folder.
        Optional<Resource> file = resources.getResource(id.withPrefix("structure/").withSuffix(".nbt"));
        if (file.isEmpty()) return Optional.empty();
        try (InputStream in = file.get().open()) {
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException | RuntimeException e) {
            System.err.println("[stand-in] couldn't read structure " + id + ": " + e);
            return Optional.empty();
        }
    }
}
