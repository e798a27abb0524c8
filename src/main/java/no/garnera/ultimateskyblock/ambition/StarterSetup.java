/*
 * Prepares a new start island. The starter chest is reshaped by the rule changes in force and gets
 * a fishing rod. A lectern holding the ambitions book is placed when ambitions are enabled, and a
 * second rock is built when second_rock is in force. To fill the chest, the code lists the item
 * ids already in it, asks StarterChest for a plan of removals and additions, clears the matching
 * slots, places the added stacks, and adds the rod last.
 */
package no.garnera.ultimateskyblock.ambition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;

/// Sets up the start: the starter chest with its rule changes and a fishing rod, the lectern,
/// and the second rock when that rule is in force.
public final class StarterSetup {
    /// Lectern offsets from the top, tried in order; the first free one is used.
    private static final int[][] LECTERN_SITES = {{0, -1}, {1, 0}, {-1, 0}, {-1, 1}, {0, 1}};

    private StarterSetup() {}

    public static void apply(ServerLevel level, BlockPos top, ChestBlockEntity chest) {
        MinecraftServer server = level.getServer();
        // inForce is empty when ambitions are disabled, so the chest then only gains a rod.
        List<AmbitionData.RuleChange> rules = RuleChanges.inForce(server);
        fill(chest, rules);
        if (SkyblockConfig.get().ambitionsEnabled) lectern(level, top);
        if (rules.stream().anyMatch(r -> r.id().equals("second_rock"))) secondRock(level, top);
    }

    private static void fill(ChestBlockEntity chest, List<AmbitionData.RuleChange> rules) {
        // Without this the slots would read as empty, and the loot would appear only after the
        // plan had run, escaping removal.
        chest.unpackLootTable(null); // roll any pending loot table first
        List<String> present = new ArrayList<>();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty()) present.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        // With no rules in force the plan is empty and nothing is removed or added.
        StarterChest.Plan plan = rules.isEmpty()
                ? new StarterChest.Plan(Set.of(), List.of())
                : StarterChest.plan(present, rules, RuleChanges.TAMSIN_SELLS_RULE_ICE);
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            // Removal matches by registry id, so every slot holding a planned id is cleared,
            // whatever its count.
            if (!stack.isEmpty() && plan.remove().contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) {
                chest.setItem(slot, ItemStack.EMPTY);
            }
        }
        // Each planned stack takes the first empty slot; when the chest is full that stack is not
        // placed.
        for (StarterChest.Stack add : plan.add()) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(add.id()));
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                if (chest.getItem(slot).isEmpty()) {
                    chest.setItem(slot, new ItemStack(item, add.count()));
                    break;
                }
            }
        }
        // The rod goes in after the plan so it can use a slot the removals freed, and it is
        // skipped when one is already present.
        giveRod(chest);
        chest.setChanged();
    }

    private static void giveRod(ChestBlockEntity chest) {
        Item rod = Items.FISHING_ROD;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).is(rod)) return; // already has one
        }
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).isEmpty()) {
                chest.setItem(slot, new ItemStack(rod));
                return;
            }
        }
    }

    private static void lectern(ServerLevel level, BlockPos top) {
        for (int[] site : LECTERN_SITES) {
            // Each site sits one block above the top, shifted by the site's x and z offsets.
            BlockPos pos = top.offset(site[0], 1, site[1]);
            if (level.getBlockState(pos).isAir()) {
                // Flag 3 updates neighbours and sends the change to clients. It holds the book written below.
                level.setBlock(pos, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.SOUTH)
                        .setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
                AmbitionState.get(level.getServer()).setLectern(pos);
                Ambitions.writeBook(level.getServer());
                // Only the first free site is used; when no site is air, no lectern is placed and
                // no book is written.
                return;
            }
        }
    }

    private static void secondRock(ServerLevel level, BlockPos top) {
        // random direction, 10 to 14 blocks away
        BlockPos centre = SecondRock.centre(top, level.getRandom().nextDouble() * Math.PI * 2, 10 + level.getRandom().nextInt(5));
        BlockState upper = level.getBlockState(top); // copied from the start island
        BlockState lower = level.getBlockState(top.below());
        for (BlockPos pos : SecondRock.disc(centre, 2)) {
            if (level.getBlockState(pos).isAir()) {
                // Blocks level with the centre copy the top block's state and the rest copy the
                // block below it; only air is filled, so existing blocks are kept.
                level.setBlock(pos, pos.getY() == centre.getY() ? upper : lower, Block.UPDATE_ALL);
            }
        }
    }
}
