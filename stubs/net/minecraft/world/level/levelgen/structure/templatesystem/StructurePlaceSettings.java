// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a
// template is placed: rotation, mirror, pivot and processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Carries only these fields; the game's settings also hold liquid settings, a random source and
 * more.
 */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities;
    private boolean knownShape;
    private BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setRotationPivot(BlockPos pivot) {
        this.rotationPivot = pivot;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public StructurePlaceSettings setBoundingBox(BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public StructurePlaceSettings clearProcessors() {
        processors.clear();
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BlockPos getRotationPivot() {
        return rotationPivot;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public boolean getKnownShape() {
        return knownShape;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Returns a copy, unlike the game, which returns its own list, so adding to the result here
     * changes nothing.
     */
    public List<StructureProcessor> getProcessors() {
        return List.copyOf(processors);
    }
}
