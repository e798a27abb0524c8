// Stand-in for Minecraft's net.minecraft.server.players.UserNameToIdResolver: the name cache of players seen.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Searches only names already added; Minecraft's resolver can also fetch the profile of a name
     * it has not cached.
     */
    public Optional<NameAndId> get(String name) {
        return byId.values().stream().filter(e -> e.name().equalsIgnoreCase(name)).findFirst();
    }
}
