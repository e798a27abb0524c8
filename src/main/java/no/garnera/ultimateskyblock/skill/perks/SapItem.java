package no.garnera.ultimateskyblock.skill.perks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Sap — used on the ground it bonemeals the plants in a square around the spot; its reach sets the square's size. */
public class SapItem extends Item {

    public SapItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A fake or missing player gets the item's own reach with no honed bonus.
        ServerPlayer user = context.getPlayer() instanceof ServerPlayer ps ? ps : null;
        int reach = SapTap.reach(context.getItemInHand(), user);
        // Pass when nothing can grow, so the use falls through to other handlers and nothing is
        // used up.
        if (!SapTap.nourishes(context.getLevel(), context.getClickedPos(), reach)) return InteractionResult.PASS;
        // One sap is used only if at least one column was fed; the client always reports success.
        if (context.getLevel() instanceof ServerLevel level && SapTap.spread(level, context.getClickedPos(), reach) > 0) {
            context.getItemInHand().consume(1, context.getPlayer());
        }
        return InteractionResult.SUCCESS;
    }
}
