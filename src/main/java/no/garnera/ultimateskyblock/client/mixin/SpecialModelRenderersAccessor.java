package no.garnera.ultimateskyblock.client.mixin;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaches the registry of special model renderer types, so the mod can add its own by ID. */
@Mixin(SpecialModelRenderers.class)
public interface SpecialModelRenderersAccessor {
    /**
     * The live id-to-codec mapper that model JSON is read through; an entry put here is found by
     * the next model load.
     */
    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ultimateskyblock$idMapper() {
        // Never runs when the mixin is active.
        throw new AssertionError();
    }
}
