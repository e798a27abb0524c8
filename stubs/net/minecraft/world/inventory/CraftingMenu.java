// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: the crafting table's menu: the result (slot 0), the
// 3x3 grid (1-9) and the player's inventory (10-45). Each change to the grid finds the recipe it makes
// (slotChangedCraftingGrid); closing the menu gives the grid back.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import org.jspecify.annotations.Nullable;

public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int i = 0; i < 9; i++) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        addInventorySlots(inventory, 84);
    }

    /** The grid's result: the recipe its items make (if any, hinted by the last one), assembled, into the result slot. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, ServerLevel level, Player player,
            TransientCraftingContainer craftSlots, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipeHint) {
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> found = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level, recipeHint);
        if (found.isPresent() && player instanceof ServerPlayer crafter && resultSlots.setRecipeUsed(crafter, found.get())) {
            result = found.get().value().assemble(input);
        }
        // Minecraft also sends the new result slot to the player here; this stub does not.
        resultSlots.setItem(0, result);
    }

    /** The recipe book places the recipe in the grid (see ServerPlaceRecipe); whether it was placed. */
    public boolean handlePlacement(boolean useMaxItems, RecipeHolder<?> recipe, Inventory inventory) {
        List<Slot> grid = slots.subList(1, 10);
        return ServerPlaceRecipe.placeRecipe(grid, grid, inventory, recipe, useMaxItems);
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> {
            if (level instanceof ServerLevel server) slotChangedCraftingGrid(this, server, player, craftSlots, resultSlots, null);
        });
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true in this stub; Minecraft's CraftingMenu checks the player is still near a
        // crafting table.
        return true;
    }

    /** Shift-click: the result is crafted into the inventory; the grid's stacks go to the inventory, the inventory's to the grid. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index == 0 ? quickMoveResult(player, 0, 10) : quickMoveBetween(index, 1, 10);
    }
}
