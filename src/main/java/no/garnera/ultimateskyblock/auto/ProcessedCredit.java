package no.garnera.ultimateskyblock.auto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.tally.LoopGuard;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The dispatch from a finished machine conversion to {@link LoopGuard}, for Processed Orders.
 */
public final class ProcessedCredit {

    private ProcessedCredit() {}

    /**
     * Whether conversions are worth reporting: the feature is on, the level has tallies, and the
     * world is a skyblock.
     */
    private static boolean listening(ServerLevel level) {
        // Cheap checks come first; the skyblock check needs the server.
        return SkyblockConfig.get().processedOrdersEnabled
                && LoopGuard.hasTallies(level)
                && SkyblockState.isSkyblock(level.getServer());
    }

    /** Furnace-shaped: one input kind, one kind out. */
    public static void furnace(ServerLevel level, BlockPos pos, Item input, Item result, int count) {
        if (listening(level)) {
            made(level, pos, List.of(input), result, count);
        }
    }

    /** Crafter-shaped: re-match the recipe, then report the crafter's non-empty slots as the inputs. */
    public static void crafter(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter,
                               ItemStack result, RecipeHolder<?> recipe) {
        // An empty result is dropped before the listening checks are done.
        if (result.isEmpty() || !listening(level)) {
            return;
        }
        // Only a crafting recipe whose result still matches is reported.
        if (!(recipe.value() instanceof CraftingRecipe crafting)
                || !ItemStack.matches(result, crafting.assemble(crafter.asCraftInput()))) {
            return;
        }
        // Sized for a 3 by 3 grid. Each non-empty slot adds its item once, so repeated kinds
        // appear repeatedly; counts per slot are not passed on.
        List<Item> inputs = new ArrayList<>(9);
        for (int i = 0; i < crafter.getContainerSize(); i++) {
            ItemStack stack = crafter.getItem(i);
            if (!stack.isEmpty()) {
                inputs.add(stack.getItem());
            }
        }
        // The count credited is the result stack's count.
        made(level, pos, inputs, result.getItem(), result.getCount());
    }

    /** Report a conversion at a machine's position. */
    public static void made(ServerLevel level, BlockPos pos, List<Item> inputs, Item output, int count) {
        LoopGuard.converted(level, pos, inputs, output, count);
    }
}
