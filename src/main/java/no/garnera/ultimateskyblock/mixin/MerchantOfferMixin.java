/*
 * Adds a nullable field to each trade offer. It is set when a take is satisfied, and TakenMutation
 * can read or overwrite it. The first payment item is checked before the second, so its mutation
 * wins when both carry one.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.fishing.Mutation;
import no.garnera.ultimateskyblock.trader.TakenMutation;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers the mutation carried by the items paid for a satisfied trade.
 */
@Mixin(MerchantOffer.class)
public class MerchantOfferMixin implements TakenMutation {

	@Unique
	@Nullable
	private Mutation ultimateskyblock$taken;

	/**
	 * At HEAD, vanilla has not yet removed the payment, so both stacks still carry their data. A
	 * take that is not satisfied leaves any earlier value in place.
	 */
	@Inject(method = "take", at = @At("HEAD"))
	private void ultimateskyblock$remember(ItemStack a, ItemStack b, CallbackInfoReturnable<Boolean> cir) {
		MerchantOffer self = (MerchantOffer) (Object) this;
		if (self.satisfiedBy(a, b)) {
			// Null when neither item carries a mutation, replacing any earlier value.
			ultimateskyblock$taken = Mutation.of(a).or(() -> Mutation.of(b)).orElse(null);
		}
	}

	@Override
	public @Nullable Mutation ultimateskyblock$takenMutation() {
		return ultimateskyblock$taken;
	}

	@Override
	public void ultimateskyblock$takenMutation(@Nullable Mutation mutation) {
		ultimateskyblock$taken = mutation;
	}

}
