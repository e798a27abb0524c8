/*
 * Gives one Bark Grub to the Let It Run holder that Duos finds for a feller, once a fell reaches
 * grubRunLogs logs and the Grub Run duo is lit for the Feller perk. It then plays a pickup sound
 * at the angler and tells the players involved.
 */
package no.garnera.ultimateskyblock.skill.perks;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Duo;
import no.garnera.ultimateskyblock.skill.Duos;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

/** Woodcutting duo: felling enough logs gives the Let It Run holder a Bark Grub. */
public final class GrubRun {
    private GrubRun() {}

    /**
     * The threshold is inclusive: with grubRunLogs at 8, a 7-log fell returns at once while an
     * 8-log fell goes on.
     */
    static void felled(ServerPlayer feller, int logs) {
        if (logs < SkyblockConfig.get().grubRunLogs
                || !Duos.lit(feller, Duo.GRUB_RUN, Perk.FELLER)) return;

        // With no holder found, nothing is given and no message is sent.
        ServerPlayer angler = Duos.holder(feller, Perk.LET_IT_RUN);
        if (angler == null) return;

        WoodcuttingPerks.give(angler, new ItemStack(ModItems.BARK_GRUB));
        // The sound plays at the angler's position, and the null player means every nearby player
        // hears it.
        angler.level().playSound(null, angler.blockPosition(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 0.7f);

        // the feller may hold both perks
        if (angler == feller) {
            Overlay.send(feller, Component.translatable("message.ultimateskyblock.grub_run")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // With two different players, each message names the other one.
            Overlay.send(feller, Component.translatable(
                    "message.ultimateskyblock.grub_run_for", angler.getDisplayName())
                    .withStyle(ChatFormatting.GOLD));
            Overlay.send(angler, Component.translatable(
                    "message.ultimateskyblock.grub_run_from", feller.getDisplayName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
