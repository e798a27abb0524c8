/*
 * Runs after Entity.maybeBackOffFromEdge has computed its adjusted movement. PackLeader.edge is
 * then given the entity, that vector and the MoverType, and may replace the vector.
 */
package no.garnera.ultimateskyblock.mixin.slaying;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.oath.PackLeader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link PackLeader} hold entities back from edges after vanilla's own edge check. */
@Mixin(Entity.class)
public class PackEdgeMixin {

    @Inject(method = "maybeBackOffFromEdge", at = @At("RETURN"), cancellable = true)
    private void ultimateskyblock$packEdge(Vec3 delta, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        Vec3 moved = cir.getReturnValue();
        Vec3 held = PackLeader.edge((Entity) (Object) this, moved, type);
        // The comparison is by reference: if PackLeader.edge returns the same instance, vanilla's
        // result is kept, and any other instance replaces it.
        if (held != moved) cir.setReturnValue(held);
    }
}
