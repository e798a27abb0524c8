/*
 * Binds a ledger to a tally block when a player uses this item on it, and adds one grey tooltip
 * line. The use returns PASS on any other block, and SUCCESS without changing anything when the
 * level or player is not the server's. On the server it fails with a message if the tally already
 * has a ledger. Otherwise it sets the ledger flag, takes one item unless the player has infinite
 * materials, plays a page-turn sound and sends a gold confirmation.
 */
package no.garnera.ultimateskyblock.tally;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Pell's Ledger: used on a tally, binds a ledger to it and is consumed
 * unless the player has infinite materials.
 */
public class PellsLedger extends Item {

    public PellsLedger(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("item.ultimateskyblock.pells_ledger.tip")
            .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof TallyBlockEntity tally)) {
            return InteractionResult.PASS;
        }
        // Only the server side binds and spends the item, so both checks must pass before any
        // state changes.
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // A second ledger is refused with FAIL, and the item stays in the hand.
        if (tally.ledger()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.ledger_already")
                .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        tally.setLedger(true);
        if (!player.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        level.playSound(null, context.getClickedPos(), SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 1f);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.ledger_bound")
            .withStyle(ChatFormatting.GOLD));
        return InteractionResult.SUCCESS;
    }
}
