package no.garnera.ultimateskyblock.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An island core: used, it raises its islet ahead of the player ({@link IsletCores#raise}) and is used up. */
public class IsletCoreItem extends Item {
    public IsletCoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client just reports success; the server decides whether the islet rises.
        if (!(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;
        // The stack comes from the hand that was used, so an off-hand core is the one spent.
        ItemStack stack = server.getItemInHand(hand);
        // A core is only used up when its islet was raised; a refusal has already told the player why.
        if (!IsletCores.raise(server.level(), server, stack)) return InteractionResult.FAIL;
        // consume does not shrink the stack for a player with infinite materials, so a creative
        // player keeps the core.
        stack.consume(1, server);
        return InteractionResult.SUCCESS;
    }
}
