// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderers: the id-to-codec
// registry of code-drawn item model types that model JSON refers to.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class SpecialModelRenderers {
    /**
     * Nothing is registered here, unlike Minecraft, whose bootstrap fills this with the built-in
     * types.
     */
    public static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private SpecialModelRenderers() {
    }
}
