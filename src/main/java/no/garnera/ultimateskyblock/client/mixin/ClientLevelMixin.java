package no.garnera.ultimateskyblock.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import no.garnera.ultimateskyblock.client.skill.ClientRedSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds the Red Moon's sky layers ({@link ClientRedSky}) to each client level's environment attributes. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    /**
     * The layers go on last, just before the level builds its attribute system, so they blend
     * from the colours the game's own layers give.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/attribute/EnvironmentAttributeSystem$Builder;build()Lnet/minecraft/world/attribute/EnvironmentAttributeSystem;"))
    private EnvironmentAttributeSystem ultimateskyblock$redSky(EnvironmentAttributeSystem.Builder builder,
                                                               Operation<EnvironmentAttributeSystem> original) {
        // this is cast through Object because the mixin class is not a ClientLevel at compile
        // time. At run time it is merged into one.
        ClientRedSky.addLayers(builder, (ClientLevel) (Object) this);
        // The game's own build call still makes the system, so only the added layers differ.
        return original.call(builder);
    }
}
