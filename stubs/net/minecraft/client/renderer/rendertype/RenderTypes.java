// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: the render types the mod asks for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Each factory here only builds a record of a name and texture, with none of the render state the
 * game's render types carry.
 */
public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType eyes(Identifier texture) { return new RenderType("eyes", texture); }
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entitySolid(Identifier texture) { return new RenderType("entity_solid", texture); }
    public static RenderType entitySolidGlint(Identifier texture) { return new RenderType("entity_solid_glint", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return new RenderType("entity_translucent_emissive", texture); }
    public static RenderType outline(Identifier texture) { return new RenderType("outline", texture); }
    public static RenderType debugQuads() { return new RenderType("debug_quads", null); }
}
