/*
 * Intercepts a player breaking a beehive on the server. If the tool has no enchantment tagged to
 * keep bees in, and Herding says the player keeps bees, Herding.liftHive handles the break and
 * vanilla playerDestroy is skipped. Otherwise vanilla runs unchanged.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.perks.farming.Herding;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player who keeps bees lifts a hive whole instead of breaking it the vanilla way. */
@Mixin(BeehiveBlock.class)
public class BeehiveBlockMixin {
    /**
     * HEAD with cancel means none of vanilla's playerDestroy handling happens in the lifted case,
     * so liftHive must cover whatever of that is wanted.
     */
    @Inject(method = "playerDestroy", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$keepBees(
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            @Nullable BlockEntity entity,
            ItemStack tool,
            CallbackInfo ci) {
        // Silk Touch already keeps the bees in, so that case is left to vanilla.
        if (entity instanceof BeehiveBlockEntity hive
                && !EnchantmentHelper.hasTag(tool, EnchantmentTags.PREVENTS_BEE_SPAWNS_WHEN_MINING)
                && Herding.keepsBees(player)) {
            // Gets the same level, player, position, state, hive entity and tool that vanilla
            // would have used.
            Herding.liftHive(level, player, pos, state, hive, tool);
            // Cancelling here keeps the default path from breaking the hive a second time.
            ci.cancel();
        }
    }
}
