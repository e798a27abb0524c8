package no.garnera.ultimateskyblock.oath;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block and item rules behind the oaths' vows.
 */
public final class Vows {
    private Vows() {}

    /** Gold, diamond, emerald and netherite-scrap ores, and ancient debris. */
    public static boolean preciousOre(BlockState state) {
        // Conventional tags pick up ores from other mods, while ancient debris is listed by block.
        return state.is(ConventionalBlockTags.GOLD_ORES)
                || state.is(ConventionalBlockTags.DIAMOND_ORES)
                || state.is(ConventionalBlockTags.EMERALD_ORES)
                || state.is(ConventionalBlockTags.NETHERITE_SCRAP_ORES)
                || state.is(Blocks.ANCIENT_DEBRIS);
    }

    /** Whether the oath forbids the item: ranged weapons for the Hunter, fire starters for the Forester. */
    public static boolean forbids(Oath oath, ItemStack stack) {
        return switch (oath) {
            case HUNTER -> stack.is(Items.BOW) || stack.is(Items.CROSSBOW) || stack.is(Items.TRIDENT);
            case FORESTER -> stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE);
            // Oaths with no item rule forbid nothing.
            default -> false;
        };
    }
}
