/*
 * Setter for LivingEntity's private attackStrengthTicker, reached by casting a LivingEntity to
 * this interface.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("attackStrengthTicker")
    void ultimateskyblock$setAttackStrengthTicker(int ticker);
}
