package no.garnera.ultimateskyblock.boss;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;

/**
 * Boss-item fusion: crafting one of the boss power items. Fires only from a
 * crafting stat and only counts items from our own namespace, so a vanilla item
 * is never matched.
 */
public final class Fusion {
    private Fusion() {
    }

    /** True if this item is one of the boss power items. */
    public static boolean isPower(Item item) {
        // Only the namespace and path are checked, so an item from another mod with the same path
        // never counts as a power item.
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id.getNamespace().equals("ultimateskyblock") && Bosses.ofPower(id.getPath()).isPresent();
    }

    /** Crafted a power item: count the fusion. */
    public static void onStat(ServerPlayer player, net.minecraft.stats.Stat<?> stat, int count) {
        // A zero or negative count is ignored, so only real crafts reach the lookup.
        if (stat.getType() != Stats.ITEM_CRAFTED || !(stat.getValue() instanceof Item item) || count <= 0) return;
        if (!isPower(item)) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        Bosses.ofPower(id.getPath()).ifPresent(def -> {
            // One telemetry note per crafted item, so a shift-craft of three records three
            // fusions, while the hint and cue below still fire only once.
            for (int i = 0; i < count; i++) Telemetry.note(player.level().getServer(), "drops_fused", def.id(), player);
            Hints.deed(player, "boss_fused");
            Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("boss.fused"));
        });
    }
}
