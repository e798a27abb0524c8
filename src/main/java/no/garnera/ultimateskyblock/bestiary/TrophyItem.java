/*
 * Shows trophy items: a name taken from the stack's Trophy component, a variant line and a mount
 * hint. Stacks without the component keep the default name and get no extra lines.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * One item for every trophy - the variant lives in
 * the stack's data (model and rarity follow suit). The hover names the
 * variant and where the trophy is mounted.
 */
public class TrophyItem extends Item {

	public TrophyItem(Item.Properties properties) {
		// The stack limit of 16 is forced here, whatever the passed properties set.
		super(properties.stacksTo(16));
	}

	/**
	 * Boss trophies use the boss name, vanilla curio kinds use their own key, and any other kind
	 * uses the bestiary name inside the "trophy of" phrase.
	 */
	@Override
	public Component getName(ItemStack stack) {
		Trophy trophy = Trophy.of(stack);
		if (trophy == null) return super.getName(stack);
		if (trophy.variant() == Trophy.Variant.BOSS) {
			return Component.translatable("item.ultimateskyblock.trophy.of", Trophy.bossName(trophy.kind()));
		}
		String key = Trophy.curioKey(trophy.kind());
		if (key != null) return Component.translatable(key);
		return Component.translatable("item.ultimateskyblock.trophy.of", BestiaryData.name(trophy.kind()));
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
		Trophy trophy = Trophy.of(stack);
		if (trophy == null) return;
		Component kind = trophy.variant() == Trophy.Variant.BOSS ? Trophy.bossName(trophy.kind()) : BestiaryData.name(trophy.kind());
		// The lang key follows the variant id, for example
		// item.ultimateskyblock.trophy.variant.elite, and each variant gets its own color.
		lines.accept(Component.translatable("item.ultimateskyblock.trophy.variant." + trophy.variant().id(), kind).withStyle(switch (trophy.variant()) {
			case CURIO -> ChatFormatting.GRAY;
			case ELITE -> ChatFormatting.LIGHT_PURPLE;
			case BANE -> ChatFormatting.RED;
			case GILDED -> ChatFormatting.GOLD;
			case BOSS -> ChatFormatting.AQUA;
		}));
		// Boss trophies use a separate mount hint key from all the other variants.
		lines.accept(Component.translatable(trophy.variant() == Trophy.Variant.BOSS
						? "drops.ultimateskyblock.boss_trophy_mount" : "item.ultimateskyblock.trophy.mount")
				.withStyle(ChatFormatting.DARK_GRAY));
	}
}
