// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape: a cell grid kept in a BitSet.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        // Checks the range as Minecraft's isFullWide does, where Minecraft's isFull does not.
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && storage.get(index(x, y, z));
    }

    @Override
    public void fill(int x, int y, int z) {
        storage.set(index(x, y, z));
    }
}
