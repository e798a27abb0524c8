package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.inventory.InventoryActions;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * The CREW DEPOT (Crew Works chord): with the WORKS lane lit (see {@link Chords#lit}) every
 * crafting supply within depot range is the crew's. Each missing ingredient is drawn from nearby
 * containers until the recipe's TOTAL requirement of that ingredient (summed across slots) is
 * covered by the grid and the inventory.
 *
 * <p>ONE WAY ONLY. The depot only ever moves items INTO the inventory out of openable containers
 * in range; nothing is taken out of the crafting grid.
 *
 * <p>{@link Favorites Favorited} stacks are never taken.
 */
public final class CrewDepot {
    private CrewDepot() {
    }

    public static void register() {
        // Nothing to set up.
    }

    /**
     * Pulls the recipe's missing ingredients from nearby containers into the inventory when the
     * WORKS chord is lit; {@code max} asks for a full stack per slot instead of one item.
     */
    public static void pull(Inventory inventory, RecipeHolder<?> recipe, boolean max,
                            List<Slot> grid) {
        // Runs only on the server side. Client-side calls leave the inventory untouched.
        if (!(inventory.player instanceof ServerPlayer player)) {
            return;
        }
        if (player instanceof FakePlayer || player.isSpectator()) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        // Checks the active flag on its own as well as through Chords.lit. Both must hold.
        if (!Skills.active(server) || !Chords.lit(server, Perk.Lane.WORKS)) {
            return;
        }
        PlacementInfo info = recipe.value().placementInfo();
        // Recipes that cannot be placed have no usable ingredient list, so nothing is pulled.
        if (info.isImpossibleToPlace()) {
            return;
        }

        // Total per DISTINCT ingredient across every slot; what already sits in the inventory or
        // grid counts toward that total.
        List<Ingredient> kinds = new ArrayList<>();
        List<Integer> needs = new ArrayList<>();
        for (Ingredient ingredient : info.ingredients()) {
            // Ingredients are matched by equals, so identical slot ingredients merge into one
            // total. A recipe needing 4 planks in 4 slots gives one entry with need 4, or 256 with
            // max.
            int at = kinds.indexOf(ingredient);
            if (at < 0) {
                kinds.add(ingredient);
                needs.add(max ? 64 : 1);
            } else {
                needs.set(at, needs.get(at) + (max ? 64 : 1));
            }
        }
        // Containers come back nearest first, so closer supplies are drained before farther ones.
        List<Container> containers = containers(player, player.blockPosition(),
                SkyblockConfig.get().chordDepotRange);
        if (containers.isEmpty()) {
            return;
        }
        int pulled = 0;
        // PULL: each distinct item, independently, up to its own TOTAL; only the shortfall is taken.
        for (int k = 0; k < kinds.size(); k++) {
            Ingredient ingredient = kinds.get(k);
            // Stock already in the inventory or grid counts toward the need. If it meets the
            // total, missing is zero or below and the slot loop never starts.
            int missing = needs.get(k) - have(inventory, grid, ingredient);
            for (Container container : containers) {
                for (int slot = 0; slot < container.getContainerSize() && missing > 0; slot++) {
                    ItemStack stack = container.getItem(slot);
                    // Favorited stacks are never taken.
                    if (stack.isEmpty() || Favorites.is(stack) || !ingredient.test(stack)) {
                        continue;
                    }
                    // Takes only up to the shortfall. With 5 missing and a stack of 3, it takes 3
                    // and looks for 2 more.
                    ItemStack taken = stack.split(Math.min(missing, stack.getCount()));
                    int count = taken.getCount();
                    // Inventory.add shrinks the stack by whatever fits. Anything left over is what
                    // could not be placed.
                    inventory.add(taken);
                    if (!taken.isEmpty()) {
                        // The leftover goes back into the source stack, so a full inventory loses
                        // nothing and only the stored count is credited.
                        stack.grow(taken.getCount());
                        count -= taken.getCount();
                        // Zeroed before the subtraction below, so missing goes negative. That ends
                        // this ingredient's container loops, and the next ingredient is still
                        // tried.
                        missing = 0; // the inventory is full: stop pulling this ingredient
                    }
                    missing -= count;
                    pulled += count;
                    // Marks the container changed even when nothing fit, which happens when the
                    // inventory was already full.
                    container.setChanged();
                }
            }
        }
        // The message and sound appear only if at least one item actually moved.
        if (pulled > 0) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.crew_depot", pulled)
                    .withStyle(ChatFormatting.AQUA));
            player.level().playSound(null, player.blockPosition(), SoundEvents.BUNDLE_REMOVE_ONE,
                    SoundSource.PLAYERS, 0.6f, 1.1f);
        }
    }

    /** The supply already in the player's reach (inventory + grid). */
    private static int have(Inventory inventory, List<Slot> grid, Ingredient ingredient) {
        int count = 0;
        // Counts every inventory slot the container reports, not only the main grid.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && ingredient.test(stack)) {
                count += stack.getCount();
            }
        }
        for (Slot slot : grid) {
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && ingredient.test(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * The depot reach: every openable container (chests, barrels, shulkers, resolved through
     * {@link InventoryActions#openableContainer}) within {@code range} of {@code at}, nearest first.
     */
    static List<Container> containers(ServerPlayer player, BlockPos at, int range) {
        ServerLevel level = player.level();
        List<BlockEntity> found = new ArrayList<>();
        // Squared range for the distance test. A range of 16 gives 256.
        double reach = (double) range * range;
        // Walks every chunk column that overlaps the square range around the position. The
        // circular distance test below narrows it down.
        for (int cx = SectionPos.blockToSectionCoord(at.getX() - range);
             cx <= SectionPos.blockToSectionCoord(at.getX() + range); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(at.getZ() - range);
                 cz <= SectionPos.blockToSectionCoord(at.getZ() + range); cz++) {
                // getChunkNow returns only chunks that are already loaded, so the depot never
                // loads chunks. Containers in unloaded chunks are out of reach.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if ((entity instanceof ChestBlockEntity
                            || entity instanceof BarrelBlockEntity
                            || entity instanceof ShulkerBoxBlockEntity)
                            && entity.getBlockPos().distSqr(at) <= reach
                            // Containers with an unrolled loot table are skipped: drawing from them
                            // would roll the loot early.
                            && (!(entity instanceof RandomizableContainerBlockEntity loot)
                                || loot.getLootTable() == null)) {
                        found.add(entity);
                    }
                }
            }
        }
        // Sorted by squared distance to the position, so the nearest containers come first. Ties
        // keep no defined order.
        found.sort((a, b) -> Double.compare(a.getBlockPos().distSqr(at),
                b.getBlockPos().distSqr(at)));
        List<Container> out = new ArrayList<>();
        HashSet<BlockPos> visited = new HashSet<>();
        for (BlockEntity entity : found) {
            // openableContainer fills the visited set, so the second half of a double chest is
            // skipped instead of being counted twice.
            if (visited.contains(entity.getBlockPos())) {
                continue; // already resolved, e.g. the second half of a double chest
            }
            Container container = InventoryActions.openableContainer(player, entity, visited);
            // A null result means the entity could not be opened as a container for this player,
            // so it is left out.
            if (container != null) {
                out.add(container);
            }
        }
        return out;
    }

}
