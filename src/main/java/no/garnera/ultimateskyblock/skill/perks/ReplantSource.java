/*
 * Finds the sapling a felled log leaves by rewriting its registry name, and counts or takes
 * replanting items from nearby seed chests and the player's inventory. Both counting and taking go
 * through chests, which returns loaded seed chests in the same level within the configured range,
 * nearest first, or none when Forester.heirloomAwake is false. Creative players always have enough
 * and lose nothing. Fake players can never take.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

public final class ReplantSource {
    private ReplantSource() {}

    /** The sapling a felled log leaves behind, or null for wood with no sapling to give. */
    public static @Nullable Block saplingFor(Block log) {
        // Only the path is used and the sapling is looked up in the default namespace.
        String path = BuiltInRegistries.BLOCK.getKey(log).getPath();
        if (path.startsWith("stripped_")) {
            path = path.substring("stripped_".length());
        }
        // Example: stripped_oak_wood becomes oak_wood, then oak, so oak_sapling; crimson_hyphae
        // gives crimson_fungus. A name with none of these suffixes stays unchanged and gives null.
        String wood = path.replaceAll("_(log|wood|stem|hyphae)$", "");
        if (wood.equals(path)) {
            return null;
        }
        // Mangroves grow from propagules and nether stems from fungi.
        String sapling = (switch (wood) {
            case "mangrove" -> "mangrove_propagule";
            case "crimson", "warped" -> wood + "_fungus";
            default -> wood + "_sapling";
        });
        // A sapling name with no registered block gives null.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(sapling)).orElse(null);
    }

    /** How many of this item the nearby seed chests and the player's inventory hold together. */
    public static int available(ServerPlayer player, BlockPos pos, Item item) {
        if (player.isCreative()) {
            // The largest int, so any count check passes.
            return Integer.MAX_VALUE;
        }
        int count = 0;
        for (SeedChestBlockEntity chest : chests(player.level(), pos)) {
            count += chest.countItem(item);
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Pull an exact count out; nearby chests first, the inventory last. */
    public static boolean take(ServerPlayer player, BlockPos pos, Item item, int count) {
        if (player instanceof FakePlayer) {
            return false;
        }
        if (player.isCreative()) {
            return true;
        }
        // The total is checked first, so a shortfall takes nothing rather than half the items.
        if (available(player, pos, item) < count) {
            return false;
        }
        int left = count;
        for (SeedChestBlockEntity chest : chests(player.level(), pos)) {
            // left falls by what each chest gives, and the inventory is untouched once the chests
            // cover it.
            left -= chest.take(item, left);
            if (left <= 0) {
                return true;
            }
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
        // Marks the inventory changed after its stacks were shrunk in place.
        inventory.setChanged();
        return left <= 0;
    }

    static List<SeedChestBlockEntity> chests(ServerLevel level, BlockPos pos) {
        if (!Forester.heirloomAwake(level.getServer())) {
            return List.of();
        }
        double range = SkyblockConfig.get().seedChestRange;
        List<SeedChestBlockEntity> out = new ArrayList<>();
        for (SeedChestBlockEntity chest : SeedChestBlockEntity.loaded()) {
            if (chest.getLevel() == level && !chest.isRemoved()
                    && chest.getBlockPos().distSqr(pos) <= range * range) {
                out.add(chest);
            }
        }
        // Nearest first, so take empties the closest chests before farther ones.
        out.sort(Comparator.comparingDouble(chest -> chest.getBlockPos().distSqr(pos)));
        return out;
    }
}
