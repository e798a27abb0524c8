// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem: flint and steel. Used on a block, it lights the
// place beside the clicked face: in the overworld or the Nether, an empty obsidian frame round that place fills with
// portal blocks (the game's fire, placed there, does this as it is placed), and the flint and steel wears by one. The
// stand-in has no fire block, so elsewhere nothing is lit.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalShape;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(pos).isAir() || level.dimension() != Level.OVERWORLD && level.dimension() != Level.NETHER) {
            return InteractionResult.FAIL;
        }
        Optional<PortalShape> frame = PortalShape.findEmptyPortalShape(level, pos, Direction.Axis.X);
        if (frame.isEmpty()) return InteractionResult.FAIL;
        if (!level.isClientSide()) {
            // Unlike Minecraft, no ignite sound plays here.
            frame.get().createPortalBlocks(level);
            Player player = context.getPlayer();
            if (player != null) context.getItemInHand().hurtAndBreak(1, player, context.getHand());
        }
        return InteractionResult.SUCCESS;
    }
}
