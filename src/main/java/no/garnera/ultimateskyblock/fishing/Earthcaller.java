package no.garnera.ultimateskyblock.fishing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Perk;

import org.jspecify.annotations.Nullable;

/** Earthcaller perk: steers an earth catch toward the item the angler holds in the off hand. */
public final class Earthcaller {
    /**
     * The earth loot table that reroll draws from; it is looked up from the reloadable registries
     * on each reroll.
     */
    private static final ResourceKey<LootTable> EARTH = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "gameplay/void_fishing/earth"));

    /** How many rerolls to try before giving up on a place. */
    private static final int ROLLS = 256;

    /** Dimension, biome and target combinations where the rerolls never found the target. */
    private static final Set<String> ABSENT = new HashSet<>();
    /** The catch chosen for each angler, until it is claimed by {@link #chose}. */
    private static final Map<UUID, List<ItemStack>> CHOSEN = new HashMap<>();

    private Earthcaller() {}

    /** Clears the misses whenever data packs reload, and all state when the server stops. */
    static void register() {
        // A reload can change the earth table, so earlier misses may no longer hold.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> ABSENT.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ABSENT.clear();
            CHOSEN.clear();
        });
    }

    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** What this angler calls, or null without the perk or a callable off-hand item. */
    public static @Nullable String called(ServerPlayer angler) {
        return Perk.EARTHCALLER.has(angler) ? AnglingRules.earthTarget(id(angler.getOffhandItem())) : null;
    }

    /** Swaps the rolled earth catch for the called item when possible; otherwise leaves it unchanged. */
    static List<ItemStack> plunge(VoidFishing.Line line, List<ItemStack> rolled) {
        ServerPlayer angler = line.angler();
        String target = called(angler);
        // The first stack is the catch; a pacing catch is never steered, even when the perk
        // applies.
        if (target == null || rolled.isEmpty() || AnglingRules.pacingEarth(id(rolled.getFirst()))) {
            return rolled; // no call, nothing rolled, or a pacing catch
        }

        List<ItemStack> chosen;
        // With perks enabled the table is bypassed and the count is at least 1, even when the
        // configured count is 0 or negative.
        if (SkyblockConfig.get().perksEnabled) {
            // With perks enabled, Earthcaller simply guarantees the called item.
            chosen = List.of(new ItemStack(
                    BuiltInRegistries.ITEM.getValue(Identifier.parse(target)),
                    Math.max(1, SkyblockConfig.get().earthcallerCount)));
        } else if (id(rolled.getFirst()).equals(target)) {
            chosen = rolled; // the table already agreed
        } else {
            chosen = reroll(line, target); // null when the target was not found
        }
        if (chosen == null) {
            return rolled;
        }
        // Recorded for any steered catch, including one the table already agreed on, so chose
        // reports it once.
        CHOSEN.put(angler.getUUID(), chosen);
        return chosen;
    }

    /** A reroll of the earth table that yields the target, or null when none was found here. */
    private static @Nullable List<ItemStack> reroll(VoidFishing.Line line, String target) {
        ServerLevel level = line.level();
        // The bobber's biome is part of the key, because the earth table's results may vary by
        // place.
        String place = level.dimension().identifier() + "|"
                + level.getBiome(line.bobber()).getRegisteredName() + "|" + target;
        if (ABSENT.contains(place)) {
            return null;
        }
        LootTable table = level.getServer().reloadableRegistries().getLootTable(EARTH);
        // Each roll uses the line's own loot parameters, so the result matches what this cast
        // could yield.
        for (int i = 0; i < ROLLS; i++) {
            List<ItemStack> again = table.getRandomItems(line.params());
            if (!again.isEmpty() && id(again.getFirst()).equals(target)) {
                return again;
            }
        }
        ABSENT.add(place);
        return null;
    }

    /** True once when this outcome carries the catch Earthcaller chose for the angler; clears that record. */
    static boolean chose(ServerPlayer angler, VoidFishing.Outcome outcome) {
        List<ItemStack> chosen = CHOSEN.get(angler.getUUID());
        // An identity check: only the list instance handed out by plunge counts, and an equal copy
        // does not.
        if (chosen == null || chosen != outcome.items()) {
            return false;
        }
        CHOSEN.remove(angler.getUUID());
        return true;
    }
}
