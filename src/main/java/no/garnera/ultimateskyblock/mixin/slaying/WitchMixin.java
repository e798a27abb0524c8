/*
 * Hooks Witch.aiStep twice. After each tick on the server, a DRINK tell is opened while a potion
 * is being drunk. Every random float drawn in aiStep is replaced with 1.0 while Tricks reports a
 * knocked bottle.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.bestiary.Tricks;
import no.garnera.ultimateskyblock.network.TellPayload;
import no.garnera.ultimateskyblock.skill.perks.Tells;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The drink tell: a drinking witch opens a tell whose interrupt empties her hand and ends the drinking slowdown. */
@Mixin(Witch.class)
public abstract class WitchMixin {

    @Shadow @Final private static Identifier SPEED_MODIFIER_DRINKING_ID;
    @Shadow private int usingTime;

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void ultimateskyblock$drink(CallbackInfo ci) {
        Witch self = (Witch) (Object) this;
        // Clients skip this, as do witches that are not drinking or have no drink ticks left; the
        // remaining usingTime becomes the tell's length.
        if (self.level().isClientSide() || !self.isDrinkingPotion() || usingTime <= 0) return;

        Tells.open(self, TellPayload.Kind.DRINK, usingTime, () -> {
            // usingTime is zeroed along with the hand so the drinking countdown does not carry on;
            // getAttribute may return null, hence the check before removing the modifier.
            self.setUsingItem(false);
            self.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            usingTime = 0;
            AttributeInstance speed = self.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(SPEED_MODIFIER_DRINKING_ID);
        });
    }

    // A knocked-bottle roll of 1.0 keeps the witch from starting to drink.
    @ModifyExpressionValue(method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextFloat()F"))
    private float ultimateskyblock$bottleKnocked(float roll) {
        // A roll of 1.0 fails any chance test of the form roll < p with p at most 1; otherwise
        // vanilla's roll passes through unchanged.
        return Tricks.bottleKnocked((Witch) (Object) this) ? 1.0F : roll;
    }
}
