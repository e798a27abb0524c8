// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: only the ominous banner the mod asks for.
package net.minecraft.world.entity.raid;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;

public class Raid {
    /** A white banner named as the ominous banner. */
    public static ItemStack getOminousBannerInstance(HolderGetter<BannerPattern> patterns) {
        // The patterns are ignored; Minecraft's ominous banner carries patterns.
        ItemStack banner = new ItemStack(Items.WHITE_BANNER);
        banner.set(DataComponents.ITEM_NAME, Component.translatable("block.minecraft.ominous_banner"));
        return banner;
    }
}
