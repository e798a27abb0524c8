/*
 * After the environment attribute system computes a value, replaces sky and fog colours with
 * ClientRedMoon's tint of that colour while the red moon is active. The injection runs at RETURN,
 * so the normal value is computed first and only the result is swapped. Other attributes, other
 * attribute-system instances, other dimensions and non-Integer results pass through unchanged.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.skill.ClientRedMoon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints the sky and fog colour while the red moon is active, only for the attribute system of
 * the client's current level and only in the overworld.
 */
@Mixin(EnvironmentAttributeSystem.class)
public abstract class EnvironmentAttributesMixin {

    @Inject(method = "getValue(" + "Lnet/minecraft/world/attribute/EnvironmentAttribute;"
            + "Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/world/attribute/SpatialAttributeInterpolator;)Ljava/lang/Object;",
            at = @At("RETURN"), cancellable = true)
    private <Value> void ultimateskyblock$redMoon(EnvironmentAttribute<Value> attribute, Vec3 pos,
                                                  SpatialAttributeInterpolator interpolator, CallbackInfoReturnable<Value> cir) {
        if ((attribute == EnvironmentAttributes.SKY_COLOR || attribute == EnvironmentAttributes.FOG_COLOR)
                && ClientRedMoon.active() && cir.getReturnValue() instanceof Integer colour) {
            Minecraft minecraft = Minecraft.getInstance();
            // The identity check limits the tint to the attribute system owned by the client's
            // current level, so other instances keep their colours.
            if (minecraft.level != null && (Object) this == minecraft.level.environmentAttributes()
                    && minecraft.level.dimension() == Level.OVERWORLD) {
                // The unchecked cast holds because this branch is reached only when the original
                // return value was an Integer.
                @SuppressWarnings("unchecked")
                Value red = (Value) (Integer) ClientRedMoon.tint(colour);
                cir.setReturnValue(red);
            }
        }
    }
}
