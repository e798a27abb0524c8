package no.garnera.ultimateskyblock.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import no.garnera.ultimateskyblock.client.echo.EchoBed;
import no.garnera.ultimateskyblock.client.sound.VoidhomeMusic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link VoidhomeMusic} of each sound that starts, and scales each sound's volume by the
 * music's fader and the echo bed's duck.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    /**
     * At HEAD, so every call is reported, including ones the engine then declines to play.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void ultimateskyblock$started(SoundInstance instance, CallbackInfo ci) {
        // Only tells VoidhomeMusic of the start. The sound itself is never changed or stopped
        // here.
        VoidhomeMusic.started(instance);
    }

    /**
     * The engine computes a sound's volume here both when it starts and when its category is
     * refreshed, which is how the fader and the duck reach sounds already playing.
     */
    @ModifyReturnValue(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("RETURN"))
    private float ultimateskyblock$volume(float volume, @Local(argsOnly = true) SoundInstance instance) {
        // Each factor is 1 for the sounds it leaves alone.
        return volume * VoidhomeMusic.factor(instance) * EchoBed.duck(instance);
    }
}
