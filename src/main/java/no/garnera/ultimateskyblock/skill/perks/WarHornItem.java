/*
 * Using the War Horn item blows a horn. Each use starts a 40-tick horn-tooting use, plays the raid
 * horn sound, emits an instrument-play game event and puts the stack on a 100-tick cooldown. On
 * the server it then hands off to WarHorn.blow with warHorn set, so a player below the Slaying
 * level is told why no call started. The tooltip fills in the current config values.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The War Horn - a horn item that plays the raid horn and starts a call (see {@link WarHorn}).
 *
 * @see WarHorn The call.
 */
public class WarHornItem extends Item {

    /** How long a blow lasts, in ticks. */
    private static final int BLOW_TICKS = 40;

    /** Cooldown after a blow, in ticks. */
    private static final int COOLDOWN_TICKS = 100;

    public WarHornItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        player.startUsingItem(hand);

        // The pitch is randomised between 0.9 and 1.1, at volume 4.
        level.playSound(player, player, SoundEvents.RAID_HORN.value(), SoundSource.PLAYERS, 4f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        level.gameEvent(GameEvent.INSTRUMENT_PLAY, player.position(), GameEvent.Context.of(player));

        // The cooldown is set before and apart from blow's result, so a refused blow (by day, or a
        // second blow in the same night) still locks the horn for 100 ticks.
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);

        // Only the server starts a call; the client still shows the sound and animation.
        if (player instanceof ServerPlayer serverPlayer) WarHorn.blow(serverPlayer, true);

        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        // The config is read each time the tooltip is built, so the shown levels, radius and cap
        // follow config changes.
        SkyblockConfig cfg = SkyblockConfig.get();

        lines.accept(Component.translatable(
                "item.ultimateskyblock.war_horn.use",
                cfg.warHornLevel, cfg.warHornRadius, cfg.warHornCap
        ).withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable(
                "item.ultimateskyblock.war_horn.named", cfg.warHornNameLevel
        ).withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return BLOW_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TOOT_HORN;
    }

}
