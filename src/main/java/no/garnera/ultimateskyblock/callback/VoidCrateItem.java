/*
 * Opening a crate unpacks it on the server. `open` reads the stack's stored container contents as
 * copies of its non-empty stacks and adds one barrel. `use` hands each of these to the player
 * through `Handout.give` and removes one crate from the hand. It then plays a barrel sound and
 * shows a translated overlay line. On the client, `use` only reports success, so every effect
 * comes from the server side.
 */
package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.ui.Overlay;

/** A void crate: using it hands out its stored contents and the barrel itself. */
public final class VoidCrateItem extends Item {
    public VoidCrateItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only a server player gets items; the client call returns success without touching the
        // stack.
        if (!(player instanceof ServerPlayer who)) return InteractionResult.SUCCESS;
        ItemStack crate = player.getItemInHand(hand);
        // The contents are read from the held stack before `shrink` below takes the crate away.
        for (ItemStack stack : open(crate)) Handout.give(who, stack);
        crate.shrink(1);
        // A null player makes the sound play for everyone nearby, the user included.
        level.playSound(null, player.blockPosition(), SoundEvents.BARREL_OPEN, SoundSource.PLAYERS, 0.8f, 1.0f);
        Overlay.send(who, Component.translatable("item.ultimateskyblock.void_crate.opened").withStyle(ChatFormatting.GRAY));
        return InteractionResult.SUCCESS;
    }

    /** Contents in slot order, then the barrel. */
    public static List<ItemStack> open(ItemStack crate) {
        List<ItemStack> out = new ArrayList<>();
        // A crate without a container component yields only the barrel. A crate with three slots,
        // one of them empty, yields two copies and then the barrel.
        crate.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream().forEach(out::add);
        out.add(new ItemStack(Items.BARREL));
        return out;
    }
}
