// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: the criteria of each advancement a player was awarded.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Awards one criterion; false when it was already awarded. */
    public boolean award(AdvancementHolder holder, String criterion) {
        return awarded.computeIfAbsent(holder.id(), k -> new LinkedHashSet<>()).add(criterion);
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        Set<String> set = awarded.get(holder.id());
        return set != null && set.remove(criterion);
    }

    /** The criteria awarded so far for an advancement. */
    public Set<String> awardedCriteria(Identifier advancement) {
        return Set.copyOf(awarded.getOrDefault(advancement, Set.of()));
    }
}
