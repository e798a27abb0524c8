// Stand-in for Minecraft's net.minecraft.advancements.triggers.SimpleCriterionTrigger: runs every listener whose instance passes a test.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> players = new IdentityHashMap<>();

    @Override
    public final synchronized void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        players.computeIfAbsent(advancements, k -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final synchronized void removePlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        Set<Listener<T>> set = players.get(advancements);
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) players.remove(advancements);
        }
    }

    @Override
    public final synchronized void removePlayerListeners(PlayerAdvancements advancements) {
        players.remove(advancements);
    }

    /**
     * Runs, in the order they were added, the player's listeners whose instance passes the test.
     * (The stand-in does not evaluate an instance's optional player condition.)
     */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        List<Listener<T>> passed = new ArrayList<>();
        synchronized (this) {
            Set<Listener<T>> set = players.get(advancements);
            if (set == null) return;
            for (Listener<T> listener : set) {
                if (test.test(listener.trigger())) passed.add(listener);
            }
        }
        for (Listener<T> listener : passed) listener.run(advancements);
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<Holder<LootItemCondition>> player();
    }
}
