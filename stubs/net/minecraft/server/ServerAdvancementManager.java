// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the advancements loaded from the data files
// data/<namespace>/advancement/<path>.json, by id. A file that does not read is reported and left out.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerAdvancementManager {
    private Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** Reads every advancement file anew (at the server's start and at a data pack reload). */
    public void reload(ResourceManager resources, HolderLookup.Provider registries) {
        Map<Identifier, AdvancementHolder> loaded = new LinkedHashMap<>();
        RegistryOps<com.google.gson.JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        resources.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                Advancement advancement = Advancement.CODEC.parse(ops, JsonParser.parseReader(reader))
                        .getOrThrow(IllegalArgumentException::new);
                loaded.put(id, new AdvancementHolder(id, advancement));
            } catch (IOException | RuntimeException e) {
                // A file that fails to read or parse is printed to standard error and skipped
                // here, where the game reports it through its logger instead.
                System.err.println("[stand-in] couldn't load advancement " + id + ": " + e.getMessage());
            }
        });
        advancements = loaded;
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return List.copyOf(advancements.values());
    }
}
