// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: one element of a jigsaw pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Keeps only the projection and two abstract members; the game's element also declares
 * jigsaw-block lookup, a type and a codec.
 */
public abstract class StructurePoolElement {
    protected final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** An element of the one template with the given id. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String template) {
        return projection -> new SinglePoolElement(Identifier.parse(template), projection);
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public abstract boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
            BoundingBox box, RandomSource random, LiquidSettings liquidSettings);
}
