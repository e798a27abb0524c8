// Stand-in for Minecraft's net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader: a merchant that drinks
// itself invisible at night and milk by day (its UseItemGoals), rolls the wandering-trader trade sets as its offers
// (updateTrades), opens its merchant menu when used (mobInteract), is heard with its own sounds, and leaves when its
// despawn delay runs out while nobody trades with it (maybeDespawn, from its step).
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    private int despawnDelay;
    private BlockPos wanderTarget;

    @Override
    protected void registerGoals() {
        // Here the trader holds a glass bottle and an empty bucket, where the game's trader drinks
        // an invisibility potion and milk.
        goalSelector.addGoal(0, new UseItemGoal<>(this, new ItemStack(Items.GLASS_BOTTLE), SoundEvents.WANDERING_TRADER_DISAPPEARED,
                trader -> level().isDarkOutside() && !trader.hasEffect(MobEffects.INVISIBILITY)));
        goalSelector.addGoal(0, new UseItemGoal<>(this, new ItemStack(Items.BUCKET), SoundEvents.WANDERING_TRADER_REAPPEARED,
                trader -> !level().isDarkOutside() && trader.hasEffect(MobEffects.INVISIBILITY)));
    }

    public int getDespawnDelay() {
        return despawnDelay;
    }

    public void setDespawnDelay(int ticks) {
        this.despawnDelay = ticks;
    }

    public BlockPos getWanderTarget() {
        return wanderTarget;
    }

    public void setWanderTarget(BlockPos target) {
        this.wanderTarget = target;
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    /** Used by a player: opens its merchant menu on its offers (none to open on: nothing happens). */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Unlike the game's trader, a villager spawn egg in hand does not skip the menu here, and
        // no talked-to stat is awarded.
        if (!isAlive() || isTrading() || isBaby()) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            if (getOffers().isEmpty()) return InteractionResult.CONSUME;
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }
        return InteractionResult.SUCCESS;
    }

    /** The wandering-trader trade sets of the data pack (none ship with the stand-in's vanilla data). */
    @Override
    protected void updateTrades(ServerLevel level) {
        MerchantOffers offers = getOffers();
        for (String set : new String[] {"wandering_trader/buying", "wandering_trader/special", "wandering_trader/common"}) {
            addOffersFromTradeSet(level, offers, ResourceKey.create(Registries.TRADE_SET, Identifier.withDefaultNamespace(set)));
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide()) maybeDespawn();
    }

    private void maybeDespawn() {
        if (despawnDelay > 0 && !isTrading() && --despawnDelay == 0) discard();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    protected SoundEvent getTradeUpdatedSound(boolean yes) {
        return yes ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.WANDERING_TRADER_NO;
    }

    @Override
    protected SoundEvent getNotifyTradeSound() {
        return SoundEvents.WANDERING_TRADER_YES;
    }
}
