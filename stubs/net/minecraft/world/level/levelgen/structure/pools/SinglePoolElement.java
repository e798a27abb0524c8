// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: a pool element made of one template.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Keeps only a template id and projection; unlike the game's element, it has no processor list or
 * liquid-settings override.
 */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    /** The box the template covers when its zero corner is at pos and it is turned by the rotation. */
    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        Vec3i size = templates.getOrCreate(template).getSize();
        BlockPos far = StructureTemplate.transform(new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1),
                Math.max(0, size.getZ() - 1)), Mirror.NONE, rotation, BlockPos.ZERO);
        return BoundingBox.fromCorners(pos, pos.offset(far));
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
            BoundingBox box, RandomSource random, LiquidSettings liquidSettings) {
        // Ignores liquidSettings, passes pos as the pivot and adds no processors, whereas the
        // game's element applies its processor list here.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box);
        return templates.getOrCreate(template).placeInWorld(level, pos, pos, settings, random, 18);
    }
}
