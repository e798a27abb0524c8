package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.client.ClientGlow;
import no.garnera.ultimateskyblock.client.sound.VoidhomeMusic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The finale is the situational music while {@link VoidhomeMusic} has it ready, and an entity lit
 * by {@link ClientGlow} shows its outline.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * At HEAD and cancellable, so when a finale is returned vanilla's choice is never made.
     */
    @Inject(method = "getSituationalMusic", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$finale(CallbackInfoReturnable<Music> cir) {
        // Null leaves the choice to vanilla, which also covers a screen that brings its own music.
        Music finale = VoidhomeMusic.situational();
        if (finale != null) {
            cir.setReturnValue(finale);
        }
    }

    /** The outline's colour comes from EntityOmenColourMixin. */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$glow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // This only ever turns the outline on. A false leaves vanilla's answer, so entities that
        // glow in vanilla still glow.
        if (ClientGlow.glowing(entity)) {
            cir.setReturnValue(true);
        }
    }
}
