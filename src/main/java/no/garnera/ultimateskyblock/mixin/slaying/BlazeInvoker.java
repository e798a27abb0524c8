/*
 * Exposes Blaze's setCharged to mod code, which calls it by casting a Blaze to this interface.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.monster.Blaze;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Blaze.class)
public interface BlazeInvoker {
    @Invoker("setCharged")
    void ultimateskyblock$setCharged(boolean charged);
}
