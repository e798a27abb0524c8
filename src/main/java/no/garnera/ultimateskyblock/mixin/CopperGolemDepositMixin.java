/*
 * Wraps the transport behaviour's put-down step so that a copper golem that actually deposits
 * items reports it to TeachTools. Other mobs run the original step untouched.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.entity.animal.golem.CopperGolem;

import no.garnera.ultimateskyblock.auto.TeachTools;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TransportItemsBetweenContainers.class)
public class CopperGolemDepositMixin {

    @WrapMethod(method = "putDownItem")
    private void ultimateskyblock$deposit(PathfinderMob mob, Container container,
                                          Operation<Void> original) {
        if (!(mob instanceof CopperGolem)) {
            original.call(mob, container);
            return;
        }
        // Compares the main-hand count before and after the deposit. With 16 before and 4 after, a
        // delivery is reported; an empty hand or an unchanged count reports nothing.
        int before = mob.getMainHandItem().getCount();
        original.call(mob, container);
        if (before > 0 && mob.getMainHandItem().getCount() < before) {
            TeachTools.delivered(mob);
        }
    }
}
