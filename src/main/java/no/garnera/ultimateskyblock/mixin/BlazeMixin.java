/*
 * Counts consecutive server ticks a blaze spends in powder snow on skyblock worlds and passes that
 * count to VoidAlchemy.freezeBlaze, keeping the returned value as conversion state. Leaving powder
 * snow resets both fields, and FrostShield reports whether either is active.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Blaze;

import no.garnera.ultimateskyblock.mechanic.FrostShield;
import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Blaze.class)
public class BlazeMixin implements FrostShield {
    /**
     * Ticks in a row spent in powder snow; this stops counting once conversion has started.
     */
    @Unique private int ultimateskyblock$frozen;
    /**
     * Conversion state from VoidAlchemy: -1 means none under way, and 0 or more means it has
     * begun.
     */
    @Unique private int ultimateskyblock$conversion = -1;

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void ultimateskyblock$freeze(CallbackInfo ci) {
        Blaze self = (Blaze) (Object) this;
        // Dead, no-AI, client-side or non-skyblock blazes return early with their counters
        // untouched.
        if (!(self.level() instanceof ServerLevel level)
                || !self.isAlive() || self.isNoAi() || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }

        if (self.wasInPowderSnow) {
            // Example: three ticks in snow raise frozen to 3 while conversion stays -1; once
            // freezeBlaze returns 0 or more, frozen holds its value.
            if (ultimateskyblock$conversion < 0) {
                ultimateskyblock$frozen++;
            }
            ultimateskyblock$conversion = VoidAlchemy.freezeBlaze(
                    self, level, ultimateskyblock$frozen, ultimateskyblock$conversion);
        } else {
            ultimateskyblock$frozen = 0;
            ultimateskyblock$conversion = -1;
        }
    }

    /** True while the blaze is freezing or converting. */
    @Override
    public boolean ultimateskyblock$turning() {
        return ultimateskyblock$frozen > 0 || ultimateskyblock$conversion >= 0;
    }
}
