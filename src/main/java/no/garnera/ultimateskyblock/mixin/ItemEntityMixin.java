/*
 * Adds per-item state to ItemEntity and hooks two of its methods: before two item entities merge,
 * both are handed to LoopGuard, and at the start of every tick the entity is handed to Eddy.
 * Through LedgerItem the entity reports who dropped it. Through EddyItem it exposes a rest height
 * and an eddy counter, which are plain fields that the interfaces' callers read and write.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.credit.LedgerItem;
import no.garnera.ultimateskyblock.fishing.Eddy;
import no.garnera.ultimateskyblock.fishing.EddyItem;
import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public class ItemEntityMixin implements LedgerItem, EddyItem {

	@Shadow
	@Nullable
	private EntityReference<Entity> thrower;

	@Shadow
	@Nullable
	private UUID target;

	/**
	 * NaN until a rest height is set, so callers can tell "never set" from any real Y. NaN is
	 * unequal even to itself, so test it with Double.isNaN, not with ==.
	 */
	@Unique
	private double restY = Double.NaN;

	/**
	 * Starts at zero on each new item entity; the setter stores a tick count as given.
	 */
	@Unique
	private int eddy;

	/**
	 * Static because vanilla's merge is static. At HEAD it runs before the stacks are combined, so
	 * LoopGuard sees both entities with their own stacks.
	 */
	@Inject(method = "merge(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"))
	private static void ultimateskyblock$taint(ItemEntity target, ItemStack targetStack, ItemEntity source, ItemStack sourceStack, CallbackInfo ci) {
		LoopGuard.merged(target, source);
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void ultimateskyblock$eddy(CallbackInfo ci) {
		Eddy.tick((ItemEntity) (Object) this);
	}

	@Override
	public @Nullable UUID ultimateskyblock$droppedBy() {
		// Prefers the thrower's UUID and falls back to vanilla's target UUID, so an item with
		// neither yields null.
		return thrower != null ? thrower.getUUID() : target;
	}

	@Override
	public double ultimateskyblock$restY() {
		return restY;
	}

	@Override
	public void ultimateskyblock$setRestY(double y) {
		restY = y;
	}

	@Override
	public int ultimateskyblock$eddy() {
		return eddy;
	}

	@Override
	public void ultimateskyblock$setEddy(int ticks) {
		eddy = ticks;
	}

}
