// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: one player's progress in each loaded advancement. It
// listens on the trigger of every criterion not yet obtained, so a trigger that fires awards the criterion.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerAdvancementManager manager, ServerPlayer player) {
        this.player = player;
        reload(manager);
    }

    /** The player this progress belongs to now (a respawn makes a new ServerPlayer). */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** Listens again on every loaded advancement's open criteria (at the start and after a data pack reload). */
    public void reload(ServerAdvancementManager manager) {
        stopListening();
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            AdvancementProgress p = getOrStartProgress(holder);
            holder.value().criteria().forEach((name, criterion) -> {
                if (!p.isObtained(name)) listen(criterion, holder, name, true);
            });
        }
    }

    public void stopListening() {
        for (CriterionTrigger<?> trigger : net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES) {
            trigger.removePlayerListeners(this);
        }
    }

    private <T extends CriterionTriggerInstance> void listen(Criterion<T> criterion, AdvancementHolder holder, String name,
            boolean on) {
        CriterionTrigger.Listener<T> listener = new CriterionTrigger.Listener<>(criterion.triggerInstance(), holder, name);
        if (on) criterion.trigger().addPlayerListener(this, listener);
        else criterion.trigger().removePlayerListener(this, listener);
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().requirements()));
    }

    /** Awards one criterion; false when it was already awarded (or the advancement has no such criterion). */
    public boolean award(AdvancementHolder holder, String criterion) {
        // Unlike the game, completing an advancement here grants no rewards and is not announced.
        if (!getOrStartProgress(holder).grantProgress(criterion)) return false;
        Criterion<?> c = holder.value().criteria().get(criterion);
        if (c != null) listen(c, holder, criterion, false);
        return true;
    }
}
