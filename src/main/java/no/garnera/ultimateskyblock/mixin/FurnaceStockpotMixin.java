/*
 * Hooks the static server tick shared by every furnace-type block entity in two places. The
 * wrapper around the smelt call snapshots the input and output slots, lets vanilla smelt, then
 * credits the difference to ProcessedCredit at this position. The tail hook runs once vanilla's
 * fuel and smelt work for the tick is done, and hands only smokers on to Hearth.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.auto.ProcessedCredit;
import no.garnera.ultimateskyblock.skill.perks.farming.Hearth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// After each furnace tick, smokers also run the Hearth stockpot logic; every finished smelt is
// reported as a processed conversion.
@Mixin(AbstractFurnaceBlockEntity.class)
public class FurnaceStockpotMixin {
    /**
     * Static because serverTick itself is static; TAIL means Hearth sees the slots after this
     * tick's smelt and fuel changes.
     */
    @Inject(method = "serverTick", at = @At("TAIL"))
    private static void ultimateskyblock$stockpot(ServerLevel level, BlockPos pos, BlockState state,
                                                  AbstractFurnaceBlockEntity furnace, CallbackInfo ci) {
        // Plain furnaces and blast furnaces share this tick but fail this test, so only smokers
        // get the stockpot.
        if ((Object) furnace instanceof SmokerBlockEntity) {
            Hearth.stockpot(level, pos, state, furnace);
        }
    }

    /**
     * The input kind is read before the smelt uses it up, and the output slot's growth is what
     * the smelt made.
     */
    @WrapOperation(method = "serverTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity;burn(Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/item/crafting/RecipeHolder;Lnet/minecraft/world/item/crafting/SingleRecipeInput;Lnet/minecraft/core/NonNullList;I)Z"))
    private static boolean ultimateskyblock$processed(RegistryAccess access, RecipeHolder<? extends AbstractCookingRecipe> recipe,
                                                      SingleRecipeInput input, NonNullList<ItemStack> items, int max,
                                                      Operation<Boolean> original, @Local(argsOnly = true) ServerLevel level,
                                                      @Local(argsOnly = true) BlockPos pos) {
        // Slot 0 is the input; its item is read before the smelt, because using up the last input
        // would leave the slot empty afterwards.
        Item from = items.get(0).getItem();
        // Slot 2 is the output; its count before the smelt is the baseline for the gain.
        int before = items.get(2).getCount();
        // Runs vanilla's smelt unchanged; true means an item was cooked this tick.
        boolean smelted = original.call(access, recipe, input, items, max);
        // The output item is read after the smelt, so an output slot that was empty still reports
        // the new item; e.g. 5 ingots growing to 6 credits 1, and an empty slot growing to 1
        // credits 1.
        if (smelted) ProcessedCredit.furnace(level, pos, from, items.get(2).getItem(), items.get(2).getCount() - before);
        // Vanilla's result is passed back untouched, so its follow-up on a successful smelt still
        // runs.
        return smelted;
    }
}
