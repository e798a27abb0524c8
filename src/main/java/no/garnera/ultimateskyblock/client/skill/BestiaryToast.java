/*
 * Builds toasts for two bestiary events: a creature sighted for the first time, and rank-ups
 * received from the server. The static sighted and show methods each build one toast and hand it
 * to ToastQueue. The ranks map is the toast's state: merge folds a newer toast of the same flavour
 * into it, and icon, title and line are all read from that combined state. Sightings and rank-ups
 * never merge with each other.
 */
package no.garnera.ultimateskyblock.client.skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.Ledger;
import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.network.BestiaryPayload;

public class BestiaryToast extends ClassedToast {
    /**
     * Keeps insertion order, so the icon and the listed names follow the order the creatures
     * arrived in. It is never empty, because both constructors add one entry.
     */
    private final Map<String, Integer> ranks = new LinkedHashMap<>();
    private int xp;
    private ItemStack trophy;
    private final boolean sighting;

    private BestiaryToast(BestiaryPayload.RankUp up) {
        ranks.put(up.kind(), up.rank());
        xp = up.xp();
        trophy = up.trophy();
        sighting = false;
    }

    /**
     * A sighting carries no rank, trophy or xp, so xp stays 0.
     */
    private BestiaryToast(String kind) {
        ranks.put(kind, 0);
        trophy = ItemStack.EMPTY;
        sighting = true;
    }

    public static void sighted(String kind) {
        ToastQueue.add(new BestiaryToast(kind));
    }

    public static void show(BestiaryPayload.RankUp up) {
        ToastQueue.add(new BestiaryToast(up));
    }

    @Override
    public boolean merge(Toast newer) {
        if (!(newer instanceof BestiaryToast toast) || toast.sighting != this.sighting) return false;
        // Keeps the higher rank for each creature. For example, {zombie=2} merged with {zombie=3,
        // spider=1} gives {zombie=3, spider=1}.
        toast.ranks.forEach((kind, rank) -> ranks.merge(kind, rank, Math::max));
        xp += toast.xp;
        // A newer non-empty trophy replaces the old one, but an empty one keeps it.
        if (!toast.trophy.isEmpty()) trophy = toast.trophy;
        refresh();
        return true;
    }

    @Override
    public Object getToken() {
        // The two flavours use different tokens, so a sighting and a rank-up are tracked
        // separately.
        return sighting ? "bestiary_sighting" : "bestiary";
    }

    @Override
    protected ToastKind kind() {
        return ToastKind.DISCOVERY;
    }

    @Override
    protected ItemStack icon() {
        if (!trophy.isEmpty()) return trophy;
        // Falls back to the spawn egg of the first creature added, and to a book when there is no
        // type or no egg.
        EntityType<?> type = BestiaryData.type(ranks.keySet().iterator().next());
        return type == null ? new ItemStack(Items.BOOK)
                : SpawnEggItem.byId(type).map(Holder::value).map(ItemStack::new).orElseGet(() -> new ItemStack(Items.BOOK));
    }

    @Override
    protected Component title() {
        if (sighting) {
            return ranks.size() == 1
                    ? Component.translatable("toast.ultimateskyblock.bestiary_sighting")
                    : Component.translatable("toast.ultimateskyblock.bestiary_sightings", ranks.size());
        }
        if (ranks.size() == 1) {
            Map.Entry<String, Integer> only = ranks.entrySet().iterator().next();
            return Component.translatable("toast.ultimateskyblock.bestiary_rank",
                    BestiaryData.name(only.getKey()),
                    Ledger.numeral(only.getValue()));
        }
        return Component.translatable("toast.ultimateskyblock.bestiary_ranks", ranks.size());
    }

    @Override
    protected Component line() {
        if (sighting) {
            List<String> kinds = new ArrayList<>();
            ranks.keySet().forEach(kind -> kinds.add(BestiaryData.name(kind).getString()));
            return Component.literal(String.join(", ", kinds));
        }
        if (ranks.size() > 1) {
            List<String> kinds = new ArrayList<>();
            ranks.forEach((kind, rank) -> kinds.add(BestiaryData.name(kind).getString() + " " + Ledger.numeral(rank)));
            return Component.literal(String.join(", ", kinds));
        }
        // Only a single rank-up reaches this point. Its xp is the sum of every merged rank-up.
        Component xp = Component.translatable("toast.ultimateskyblock.bestiary_xp", this.xp);
        return trophy.isEmpty() ? xp : Component.translatable("toast.ultimateskyblock.bestiary_trophy", trophy.getHoverName(), xp);
    }

    public Map<String, Integer> ranks() {
        // Returns an unmodifiable snapshot, so callers cannot change the toast's ranks.
        return Map.copyOf(ranks);
    }
}
