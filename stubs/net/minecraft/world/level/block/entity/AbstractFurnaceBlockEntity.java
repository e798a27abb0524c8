// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: a furnace-like block entity
// with input, fuel and result slots. Each server tick it burns down its fuel; with a cooking recipe for the input (of
// its recipe type) and room in the result slot, an unlit furnace takes one fuel, and a lit one cooks: when the recipe's
// cooking time is reached the input becomes the result (burn). The block shows LIT while it burns. From above items go
// into the input, from the sides into the fuel, and below the result comes out.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Putting a different item in the input slot keeps the cooking progress here, where the game's
 * furnace resets it.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    private int litTimeRemaining;
    private int litTotalTime;
    private int cookingTimer;
    private int cookingTotalTime;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    private boolean isLit() {
        return litTimeRemaining > 0;
    }

    /** One furnace tick, as the block's ticker runs it on the server. */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTimeRemaining--;
        NonNullList<ItemStack> items = furnace.getItems();
        ItemStack input = items.get(SLOT_INPUT);
        ItemStack fuel = items.get(SLOT_FUEL);
        int max = furnace.getMaxStackSize();
        RecipeHolder<? extends AbstractCookingRecipe> recipe = input.isEmpty() ? null : furnace.recipeFor(level, input).orElse(null);
        if (furnace.isLit() || !fuel.isEmpty() && recipe != null) {
            if (!furnace.isLit() && canBurn(level.registryAccess(), recipe, new SingleRecipeInput(input), items, max)) {
                furnace.litTimeRemaining = furnace.getBurnDuration(level, fuel);
                furnace.litTotalTime = furnace.litTimeRemaining;
                if (furnace.isLit()) {
                    changed = true;
                    ItemStack remainder = fuel.getItem().getCraftingRemainder();
                    fuel.shrink(1);
                    if (fuel.isEmpty() && !remainder.isEmpty()) items.set(SLOT_FUEL, remainder);
                }
            }
            if (furnace.isLit() && canBurn(level.registryAccess(), recipe, new SingleRecipeInput(input), items, max)) {
                if (furnace.cookingTotalTime <= 0) furnace.cookingTotalTime = recipe.value().cookingTime();
                furnace.cookingTimer += Math.max(1, Math.round(furnace.getSpeedMultiplier(level, fuel)));
                if (furnace.cookingTimer >= furnace.cookingTotalTime) {
                    furnace.cookingTimer = 0;
                    furnace.cookingTotalTime = recipe.value().cookingTime();
                    burn(level.registryAccess(), recipe, new SingleRecipeInput(input), items, max);
                    changed = true;
                }
            } else {
                furnace.cookingTimer = 0;
            }
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(0, furnace.cookingTimer - 2);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, furnace.isLit()), Block.UPDATE_ALL);
        }
        if (changed) furnace.setChanged();
    }

    private Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipeFor(ServerLevel level, ItemStack input) {
        return level.recipeAccess().getRecipeFor(recipeType, new SingleRecipeInput(input), level);
    }

    private static boolean canBurn(RegistryAccess access, RecipeHolder<? extends AbstractCookingRecipe> recipe,
            SingleRecipeInput input, NonNullList<ItemStack> items, int max) {
        if (recipe == null || items.get(SLOT_INPUT).isEmpty()) return false;
        ItemStack made = recipe.value().assemble(input);
        if (made.isEmpty()) return false;
        ItemStack result = items.get(SLOT_RESULT);
        if (result.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(result, made)) return false;
        return result.getCount() + made.getCount() <= Math.min(max, result.getMaxStackSize());
    }

    /** Cooks one input into the result slot; false when it cannot. */
    private static boolean burn(RegistryAccess access, RecipeHolder<? extends AbstractCookingRecipe> recipe,
            SingleRecipeInput input, NonNullList<ItemStack> items, int max) {
        if (!canBurn(access, recipe, input, items, max)) return false;
        ItemStack made = recipe.value().assemble(input);
        ItemStack result = items.get(SLOT_RESULT);
        if (result.isEmpty()) items.set(SLOT_RESULT, made.copy());
        else result.grow(made.getCount());
        // No used recipe is recorded, so this stub's furnace gives no experience, unlike the
        // game's.
        items.get(SLOT_INPUT).shrink(1);
        return true;
    }

    /** Ticks one of this fuel burns (0 for what is no fuel). */
    protected int getBurnDuration(ServerLevel level, ItemStack fuel) {
        if (fuel.isEmpty() || !fuel.has(DataComponents.COOKING_FUEL)) return 0;
        // The game looks each fuel up in its fuel values (a blaze rod burns 2400 ticks there),
        // where this stub knows only these few and gives any other fuel 300.
        if (fuel.is(Items.LAVA_BUCKET)) return 20000;
        if (fuel.is(Items.COAL_BLOCK)) return 16000;
        if (fuel.is(Items.COAL) || fuel.is(Items.CHARCOAL)) return 1600;
        if (fuel.is(net.minecraft.tags.ItemTags.SAPLINGS)) return 100;
        return 300;
    }

    /** How many cooking ticks one tick of burning gives with this fuel (1: a furnace cooks at its plain pace). */
    protected float getSpeedMultiplier(ServerLevel level, ItemStack fuel) {
        return 1.0F;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP ? new int[]{SLOT_INPUT} : side == Direction.DOWN ? new int[]{SLOT_RESULT, SLOT_FUEL} : new int[]{SLOT_FUEL};
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // An empty bucket without the fuel component is refused here, where the game lets one into
        // the fuel slot when that slot holds no bucket.
        return slot == SLOT_INPUT || slot == SLOT_FUEL && stack.has(DataComponents.COOKING_FUEL);
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // The game also lets fuel be taken out through the sides, and a water bucket out of the
        // bottom, where this stub lets only a bucket out, and only from below.
        return slot == SLOT_RESULT || side == Direction.DOWN && slot == SLOT_FUEL && stack.is(Items.BUCKET);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        litTimeRemaining = input.getIntOr("lit_time_remaining", 0);
        litTotalTime = input.getIntOr("lit_total_time", 0);
        cookingTimer = input.getIntOr("cooking_time_spent", 0);
        cookingTotalTime = input.getIntOr("cooking_total_time", 0);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("lit_time_remaining", litTimeRemaining);
        output.putInt("lit_total_time", litTotalTime);
        output.putInt("cooking_time_spent", cookingTimer);
        output.putInt("cooking_total_time", cookingTotalTime);
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // No menu is made here, where the game's furnaces open a furnace screen.
        return null;
    }
}
