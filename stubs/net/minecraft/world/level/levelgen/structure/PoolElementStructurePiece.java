// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a jigsaw piece placed
// from a pool element, saved with its position, ground level delta, element (its template and projection), rotation and
// liquid settings.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager templates;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox box, LiquidSettings liquidSettings) {
        super(StructurePieceType.JIGSAW, box);
        this.templates = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    /** A piece read back from its saved tag. */
    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructurePieceType.JIGSAW, tag);
        this.templates = context.structureTemplateManager();
        CompoundTag element = tag.getCompoundOrEmpty("pool_element");
        // Always builds a single pool element from "location" and "projection", whereas Minecraft
        // decodes the element with its pool element codec by "element_type", so list, feature and
        // empty elements load there too.
        this.element = new SinglePoolElement(Identifier.parse(element.getStringOr("location", "")),
                StructureTemplatePool.Projection.valueOf(element.getStringOr("projection", "rigid").toUpperCase(java.util.Locale.ROOT)));
        this.position = new BlockPos(tag.getIntOr("PosX", 0), tag.getIntOr("PosY", 0), tag.getIntOr("PosZ", 0));
        this.groundLevelDelta = tag.getIntOr("ground_level_delta", 0);
        this.rotation = Rotation.valueOf(tag.getStringOr("rotation", "NONE"));
        this.liquidSettings = LiquidSettings.valueOf(tag.getStringOr("liquid_settings", "apply_waterlogging").toUpperCase(java.util.Locale.ROOT));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
        tag.putInt("ground_level_delta", groundLevelDelta);
        CompoundTag element = new CompoundTag();
        element.putString("element_type", "minecraft:single_pool_element");
        // The cast fails for any element that is not a single pool element, whereas Minecraft
        // encodes every kind through its codec and also saves the piece's junctions.
        element.putString("location", ((SinglePoolElement) this.element).getTemplateLocation().toString());
        element.putString("projection", this.element.getProjection().name().toLowerCase(java.util.Locale.ROOT));
        tag.put("pool_element", element);
        tag.putString("rotation", rotation.name());
        tag.putString("liquid_settings", liquidSettings.name().toLowerCase(java.util.Locale.ROOT));
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        element.place(templates, level, position, rotation, box, random, liquidSettings);
    }
}
