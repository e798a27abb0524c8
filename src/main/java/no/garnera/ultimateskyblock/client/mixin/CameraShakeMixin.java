package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.fx.CameraShake;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shakes the camera under {@link CameraShake}: after the camera is aligned with its entity it tilts
 * the rotation by the current shake angle and shifts the eye height by {@link CameraShake}'s offset.
 */
@Mixin(Camera.class)
public abstract class CameraShakeMixin {
    @Shadow
    private Vec3 position;

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    /**
     * Runs at TAIL so vanilla has already set rotation and position; running earlier would have
     * the shake overwritten.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void ultimateskyblock$shake(float partialTick, CallbackInfo ci) {
        float degrees = CameraShake.degrees(partialTick);
        // Zero skips the rotation and the position write entirely, leaving the camera exactly as
        // vanilla placed it.
        if (degrees == 0.0F) {
            return;
        }
        float radians = (float) Math.toRadians(degrees);
        // Roll by the full angle and pitch by half; at 4 degrees that is 4 degrees of roll and 2
        // of pitch.
        rotation.rotateZ(radians).rotateX(radians * 0.5F);
        setPosition(position.x, position.y + CameraShake.offset(degrees), position.z);
    }
}
