package no.garnera.ultimateskyblock.ui;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

/** Ghost cells of a basic cobblestone generator: lava at the origin, cobblestone two blocks
 *  along the direction and one below, water three blocks along. */
public final class GeneratorLayout {
    private GeneratorLayout() {}

    public static List<GhostPreview.Cell> cells(BlockPos origin, Direction along) {
        // The water and lava cells sit at the origin's height with the cobblestone one block
        // lower, three and zero blocks along respectively.
        return List.of(
                new GhostPreview.Cell(origin, Blocks.LAVA),
                new GhostPreview.Cell(origin.relative(along, 2).below(), Blocks.COBBLESTONE),
                new GhostPreview.Cell(origin.relative(along, 3), Blocks.WATER));
    }
}
