// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: a named kind of tree a sapling grows into.
package net.minecraft.world.level.block.grower;

public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak");
    public static final TreeGrower BIRCH = new TreeGrower("birch");
    public static final TreeGrower MANGROVE = new TreeGrower("mangrove");
    public static final TreeGrower AZALEA = new TreeGrower("azalea");
    public static final TreeGrower PALE_OAK = new TreeGrower("pale_oak");

    private final String name;

    public TreeGrower(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TreeGrower{" + name + "}";
    }
}
