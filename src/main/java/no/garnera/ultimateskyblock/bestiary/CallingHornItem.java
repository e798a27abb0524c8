/*
 * A horn item that, when used on the server, asks Elites.call to start a call lasting
 * callingHornTicks and passes a refund callback. If the call is refused, the horn is kept and the
 * player sees a waiting message. Otherwise one horn is consumed, a raid horn sound plays and a
 * notice is shown. The callback gives the horn back to an online player, or credits hunt marks to
 * one who is offline.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.ui.Overlay;

/** Calls elites when blown; the call's callback refunds the horn. */
public class CallingHornItem extends Item {
    public CallingHornItem(Properties properties) {
        // Italic is switched off and gray set because item lore is otherwise styled italic.
        super(properties.component(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.ultimateskyblock.calling_horn.lore")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY))))));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client this falls through to SUCCESS with no effect; only the server calls elites
        // or uses up the horn.
        if (player instanceof ServerPlayer server) {
            MinecraftServer minecraft = server.level().getServer();
            UUID id = server.getUUID();
            // The callback captures the server and UUID rather than the player object, so it still
            // finds the player after a relog.
            boolean called = Elites.call(server, SkyblockConfig.get().callingHornTicks, () -> refund(minecraft, id));
            if (!called) {
                Overlay.send(server, Component.translatable("message.ultimateskyblock.hunters_horn_waiting")
                        .withStyle(ChatFormatting.GRAY));
                // Returns before consume, so a refused call costs nothing.
                return InteractionResult.FAIL;
            }
            server.getItemInHand(hand).consume(1, server);
            // A null player means the sound goes to everyone nearby, including the user.
            level.playSound(null, server.getX(), server.getY(), server.getZ(), SoundEvents.RAID_HORN.value(), SoundSource.PLAYERS, 1f, 1.1f);
            Overlay.send(server, Component.translatable("message.ultimateskyblock.calling_horn_blown")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    private static void refund(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            Trophies.give(online, new ItemStack(ModItems.CALLING_HORN));
            Overlay.send(online, Component.translatable("message.ultimateskyblock.calling_horn_back").withStyle(ChatFormatting.GRAY));
        } else {
            // An offline player gets huntShopHorn marks instead of the item, then everyone's
            // bestiary view is refreshed.
            HuntState.get(server).addMarks(id, SkyblockConfig.get().huntShopHorn);
            Bestiary.refresh(server);
        }
    }
}
