/*
 * Routes parts of the vanilla wandering trader through the mod's trader classes.
 * Visitors.staysVisible both narrows the potion goal's condition and triggers removal of
 * invisibility that is already active. Each sound getter asks VisitorSounds first and keeps
 * vanilla's choice when it answers null. Trader receives the offers after vanilla's trade update,
 * and hears of a despawn only for its current trader on a SkyBlock server. A click by a server
 * player updates Residents and Board before Visitors may claim it.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.trader.Board;
import no.garnera.ultimateskyblock.trader.Residents;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.VisitorSounds;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks into the wandering trader: keeps it visible where asked, swaps in its
 * own sounds, composes the offers and tells SkyBlock when it leaves.
 */
@Mixin(WanderingTrader.class)
public abstract class WanderingTraderMixin {

    /** The invisibility potion goal only runs for traders that need not stay visible. */
    @ModifyArg(method = "registerGoals",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/goal/UseItemGoal;<init>"
                            + "(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/sounds/SoundEvent;Ljava/util/function/Predicate;)V",
                    ordinal = 0),
            index = 3)
    private Predicate<? super WanderingTrader> ultimateskyblock$noInvisibility(
            Predicate<? super WanderingTrader> vanilla) {
        // Vanilla's test must also pass, so this can only veto a drink, never start one; index 3
        // is the Predicate argument of the first UseItemGoal built in registerGoals.
        return trader -> vanilla.test(trader) && !Visitors.staysVisible(trader);
    }

    /** Once a second, strips invisibility from traders that stay visible. */
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void ultimateskyblock$showSelf(CallbackInfo ci) {
        // The cast through Object works because the mixin is merged into WanderingTrader, where
        // this is the trader itself.
        WanderingTrader self = (WanderingTrader) (Object) this;
        // Checks only on ticks that are multiples of 20, with the cheap tests first; an effect
        // gained at tick 21 is stripped at tick 40.
        if (self.tickCount % 20 == 0 && self.hasEffect(MobEffects.INVISIBILITY)
                && Visitors.staysVisible(self)) {
            self.removeEffect(MobEffects.INVISIBILITY);
        }
    }

    /**
     * At TAIL vanilla's trade update has already run, so composeOffers comes after vanilla builds
     * its offers.
     */
    @Inject(method = "updateTrades", at = @At("TAIL"))
    private void ultimateskyblock$composeOffers(ServerLevel level, CallbackInfo ci) {
        Trader.composeOffers((WanderingTrader) (Object) this, level);
    }

    @Inject(method = "getAmbientSound", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$idle(CallbackInfoReturnable<SoundEvent> cir) {
        SoundEvent own = VisitorSounds.event((WanderingTrader) (Object) this, "idle");
        // Null means no replacement, so vanilla's ambient sound is used.
        if (own != null) cir.setReturnValue(own);
    }

    @Inject(method = "getTradeUpdatedSound", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$yesNo(boolean yes, CallbackInfoReturnable<SoundEvent> cir) {
        // true asks for the "yes" sound and false for "no"; null keeps vanilla's sound.
        SoundEvent own = VisitorSounds.event((WanderingTrader) (Object) this, yes ? "yes" : "no");
        if (own != null) cir.setReturnValue(own);
    }

    @Inject(method = "getNotifyTradeSound", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$thanks(CallbackInfoReturnable<SoundEvent> cir) {
        SoundEvent own = VisitorSounds.event((WanderingTrader) (Object) this, "thanks");
        if (own != null) cir.setReturnValue(own);
    }

    /**
     * Fires just before discard, so only on the path where vanilla despawns the trader, while the
     * entity still exists.
     */
    @Inject(method = "maybeDespawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/npc/wanderingtrader/WanderingTrader;discard()V"))
    private void ultimateskyblock$leaving(CallbackInfo ci) {
        WanderingTrader self = (WanderingTrader) (Object) this;
        // Traders other than the one Trader treats as current, and traders on non-SkyBlock
        // servers, report nothing.
        if (self.level() instanceof ServerLevel level
                && (SkyblockState.isSkyblock(level.getServer())
                && Trader.isCurrent(level.getServer(), self))) {
            Trader.left(level, false);
        }
    }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$dialog(Player player, InteractionHand hand,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        // Residents and Board update on every server-player click, whether or not Visitors claims
        // it.
        if (player instanceof ServerPlayer) Residents.talkedTo((WanderingTrader) (Object) this);
        if (player instanceof ServerPlayer) Board.syncStock((WanderingTrader) (Object) this);
        if (player instanceof ServerPlayer server
                && Visitors.interact(server, (WanderingTrader) (Object) this)) {
            // Setting the return value cancels vanilla mobInteract, so its own handling of the
            // click is skipped.
            cir.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    /** Tells Visitors once the interaction has run. */
    @Inject(method = "mobInteract", at = @At("RETURN"))
    private void ultimateskyblock$opened(Player player, InteractionHand hand,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        if (player instanceof ServerPlayer server) {
            Visitors.opened(server, (WanderingTrader) (Object) this);
        }
    }
}
