/*
 * Brackets every default dispenser item spawn with LoopGuard's tainting markers, so that whatever
 * LoopGuard records while the item is spawned falls inside a begin/end pair.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DefaultDispenseItemBehavior.class)
public class DefaultDispenseItemBehaviorMixin {

	@Inject(method = "spawnItem", at = @At("HEAD"))
	private static void ultimateskyblock$begin(Level level, ItemStack stack, int accuracy, Direction direction,
											   Position position, CallbackInfo ci) {
		LoopGuard.taintingBegin();
	}

	/**
	 * RETURN injects before each normal return, so begin and end pair up for every spawnItem call
	 * that completes.
	 */
	@Inject(method = "spawnItem", at = @At("RETURN"))
	private static void ultimateskyblock$end(Level level, ItemStack stack, int accuracy, Direction direction,
											 Position position, CallbackInfo ci) {
		LoopGuard.taintingEnd();
	}
}
