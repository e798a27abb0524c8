// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: data files by id.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Declares only these two lookups; Minecraft's ResourceManager also gives namespaces, packs and
 * resource stacks.
 */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
