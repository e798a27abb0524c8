package no.garnera.ultimateskyblock.ui;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/** Holding a lava bucket while targeting a block ghosts the cobblestone generator layout into
 *  the world above that block. */
public final class GeneratorHint {
    private GeneratorHint() {}

    /** The item test: lava bucket in hand facing a non-air block. */
    public static boolean matches(ServerPlayer player, Notes.Target target) {
        // The checks short-circuit, so the block is read only when the target has a position.
        return player.getMainHandItem().is(Items.LAVA_BUCKET)
                && target.pos() != null
                && !player.level().getBlockState(target.pos()).isAir();
    }

    public static void preview(ServerPlayer player, Notes.Target target) {
        if (!matches(player, target)) return;
        // The layout is built one block above the targeted block, along the player's facing; the
        // origin holds the lava.
        GhostPreview.show(List.of(player),
                GeneratorLayout.cells(target.pos().above(), player.getDirection()), 0);
    }
}
