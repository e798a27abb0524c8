package no.garnera.ultimateskyblock.boss.ability;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * The block item of a boss block: a plain block item with one lore line in its tooltip.
 */
public class LoreBlockItem extends BlockItem {

    /**
     * Asked each time the tooltip is built, so a line that shows a config value follows edits to
     * the config.
     */
    private final Supplier<Component> lore;

    public LoreBlockItem(Block block, Item.Properties properties, Supplier<Component> lore) {
        super(block, properties);
        this.lore = lore;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The style goes on a copy, so the component the supplier returns is never restyled.
        lines.accept(lore.get().copy().withStyle(ChatFormatting.GRAY));
    }
}
