// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the loaded advancements by id.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** Adds an advancement (what loading the data pack does in the game). */
    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return List.copyOf(advancements.values());
    }
}
