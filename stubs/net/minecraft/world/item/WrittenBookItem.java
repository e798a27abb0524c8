// Stand-in for Minecraft's net.minecraft.world.item.WrittenBookItem: the written book item class; used, the server
// resolves its pages for the player and tells the player's client to open it.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Opens the book: its pages are resolved once (nothing on a page needs a player's view here: text, translations
     * and key names read the same for everyone, so the book is only marked resolved), then the client opens its book
     * screen on the hand's book.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content != null && !content.resolved()) stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content.withReplacedPages(content.pages()));
        if (player instanceof ServerPlayer server) server.connection.send(new ClientboundOpenBookPacket(hand));
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResult.SUCCESS;
    }
}
