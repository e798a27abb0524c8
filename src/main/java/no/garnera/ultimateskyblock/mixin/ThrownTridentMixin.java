/*
 * Ties harpoon data to a trident thrown from an item and lets the thrown item set its hit damage.
 * The constructor hook runs once per trident built from a thrower and a stack. The damage hook
 * replaces vanilla's base constant each time onHitEntity runs.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.boss.ThrownHarpoon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A thrown harpoon carries its grade, and a thrown boss weapon hits for its own damage. */
@Mixin(ThrownTrident.class)
public class ThrownTridentMixin {

    /**
     * Hooks the TAIL of the constructor that takes the thrower and the thrown stack, so the entity
     * is fully built before ThrownHarpoon reads it.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("TAIL"))
    private void ultimateskyblock$harpoon(Level level, LivingEntity owner, ItemStack thrown, CallbackInfo ci) {
        // Every trident built through this constructor is passed in, together with the stack it
        // was thrown from.
        ThrownHarpoon.mark((ThrownTrident) (Object) this, thrown);
    }

    // The trident's fixed base damage, before enchantments modify it.
    @ModifyConstant(method = "onHitEntity", constant = @Constant(floatValue = 8.0F))
    private float ultimateskyblock$thrownDamage(float vanilla) {
        // Reads this trident's pickup stack and hands BossItems vanilla's 8.0 as well. The
        // returned value replaces the constant before enchantments are applied.
        return BossItems.thrownDamage(((ThrownTrident) (Object) this).getPickupItemStackOrigin(), vanilla);
    }
}
