package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.sounds.MusicManager;
import net.minecraft.sounds.Music;

import no.garnera.ultimateskyblock.client.sound.VoidhomeMusic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the music slot to {@link VoidhomeMusic}: a track about to start waits while an echo voice
 * plays, and otherwise may be swapped for one of the mod's tracks.
 */
@Mixin(MusicManager.class)
public abstract class MusicManagerMixin {
    /**
     * Shadowed so a swapped track starts through the real method, and so passes through this
     * injection again.
     */
    @Shadow
    public abstract void startPlaying(Music music);

    @Inject(method = "startPlaying", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$slot(Music music, CallbackInfo ci) {
        // A held start is simply not made; the manager tries again on a later tick.
        if (VoidhomeMusic.holdStart(music)) {
            // Only this call is dropped. Nothing is queued.
            ci.cancel();
            return;
        }
        Music ours = VoidhomeMusic.slot(music);
        // slot hands the mod's own tracks back untouched, so the start below passes through here
        // unchanged.
        if (ours != music) {
            ci.cancel();
            // On re-entry, holdStart is asked about ours as well, so a swapped track can still be
            // held back.
            startPlaying(ours);
        }
    }
}
