/*
 * Hooks five ServerPlayer methods independently, and this class keeps no state between them. The
 * three HEAD hooks can cut vanilla short: the tab name, the selected-item drop and the camera
 * change. The RETURN and TAIL hooks only observe a result that vanilla has already produced.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.Fusion;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.hardcore.Hearts;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.tally.LoopGuard;
import no.garnera.ultimateskyblock.ui.OnboardingTriggers;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows the oath tier in the tab list, keeps favorite items from being
 * dropped, and passes drops, awarded stats and ghost camera changes on to
 * the systems that track them.
 */
@Mixin(ServerPlayer.class)
public class ServerPlayerMixin {

    @Inject(method = "getTabListDisplayName", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$oathTitle(CallbackInfoReturnable<@Nullable Component> cir) {
        ServerPlayer self = (ServerPlayer)(Object) this;
        // With oaths inactive on this server, the vanilla tab name is left untouched.
        if (!Oaths.active(self.level().getServer())) return;
        Component name = OathTier.tabName(self);
        // A null name from OathTier falls through to vanilla's own name. Setting a return value
        // cancels vanilla.
        if (name != null) cir.setReturnValue(name);
    }

    /**
     * drop(Z)V is the single-flag drop of the selected hotbar item, where the flag says whether
     * the whole stack goes.
     */
    @Inject(method = "drop(Z)V", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$keepFavorite(boolean all, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer)(Object) this;
        if (Favorites.is(self.getInventory().getSelectedItem())) {
            // Vanilla's drop is skipped here, so the full inventory menu is resent to bring the
            // client's view back in line.
            self.inventoryMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }

    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("RETURN"))
    private void ultimateskyblock$dropped(ItemStack stack, boolean randomly, Prediction prediction,
                                          CallbackInfoReturnable<@Nullable ItemEntity> cir) {
        // A null result means no item entity was spawned, so only real entities are marked as
        // dropped by a player.
        if (cir.getReturnValue() != null) LoopGuard.droppedByPlayer(cir.getReturnValue());
    }

    @Inject(method = "awardStat", at = @At("TAIL"))
    private void ultimateskyblock$teamStat(Stat<?> stat, int count, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer)(Object) this;
        // TAIL runs after vanilla has recorded the stat. The four listeners are called in this
        // fixed order, and Hearts is the only one not given the count.
        Progress.onStat(self, stat, count);
        Hearts.onStat(self, stat);
        OnboardingTriggers.onStat(self, stat, count);
        Fusion.onStat(self, stat, count);
    }

    @Inject(method = "setCamera", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$ghostCamera(@Nullable Entity camera, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer)(Object) this;
        // Nothing is changed while Ghosts.following() is true or when the player is not a ghost,
        // so those camera changes go straight through.
        if (Ghosts.following() || !Ghosts.isGhost(self)) return;
        // A reset to the ghost itself is redirected; any other camera target
        // must be a living teammate.
        if (camera == null || camera == self) {
            // The reset is cancelled only when redirect returns true; otherwise vanilla resets the
            // camera to the ghost.
            if (Ghosts.redirect(self)) ci.cancel();
        } else if (!Ghosts.isLivingTeammate(camera)) {
            // Any target that isLivingTeammate rejects is refused, and the camera stays where it
            // was.
            ci.cancel();
        }
    }
}
