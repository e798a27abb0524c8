/*
 * Grants a team supply delivery when a player reaches certain ranks on certain mobs. earned picks
 * the item and amount, then records "mob/rank" in the team's creature_studies set. The delivery is
 * queued only when that key is new, so each study pays out once per team.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.team.TeamState;

public final class CreatureStudies {
    private CreatureStudies() {
    }

    // Supply item per mob, delivered at ranks 1 and 3.
    private static final Map<String, Item> SUPPLIES = Map.ofEntries(
            Map.entry("spider", Items.STRING),
            Map.entry("cave_spider", Items.SPIDER_EYE),
            Map.entry("skeleton", Items.BONE),
            Map.entry("stray", Items.BONE),
            Map.entry("bogged", Items.ARROW),
            Map.entry("creeper", Items.GUNPOWDER),
            Map.entry("husk", Items.ROTTEN_FLESH),
            Map.entry("slime", Items.SLIME_BALL),
            Map.entry("drowned", Items.COPPER_INGOT),
            Map.entry("witch", Items.REDSTONE),
            Map.entry("magma_cube", Items.MAGMA_CREAM));

    // Each mob/rank study is granted once per team, keyed "mob/rank". Zombies give iron at ranks 2 and 3 instead.
    public static void earned(ServerPlayer p, String kind, int rank) {
        // Strips the namespace so both "minecraft:spider" and "spider" match the table.
        String name = kind.replace("minecraft:", "");
        Item item;
        int amount;
        if (name.equals("zombie") && (rank == 2 || rank == 3)) {
            item = Items.IRON_INGOT;
            // Zombie rank 2 gives 1 iron and rank 3 gives 2; zombie is not in SUPPLIES, so its
            // rank 1 gives nothing.
            amount = rank == 2 ? 1 : 2;
        } else if (SUPPLIES.containsKey(name) && (rank == 1 || rank == 3)) {
            item = SUPPLIES.get(name);
            // Rank 1 gives 4 and rank 3 gives 8; creeper at rank 3 yields 8 gunpowder.
            amount = rank == 1 ? 4 : 8;
        } else return;

        MinecraftServer s = p.level().getServer();
        String key = name + "/" + rank;
        // The key is recorded before queueing, and a repeat returns here, so a second teammate
        // reaching the same rank gets nothing.
        if (!TeamState.get(s).addDistinct("creature_studies", key)) return;
        // cave_spider at rank 1 queues under "study/cave_spider/1" with the label "cave spider
        // study 1".
        Deliveries.queue(s, "study/" + key, name.replace('_', ' ') + " study " + rank, List.of(new ItemStack(item, amount)));
    }
}
