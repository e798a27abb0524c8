package no.garnera.ultimateskyblock.boss.ability;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;

/**
 * Membrane Kite, held in the OFFHAND: while its holder falls it gives slow falling and
 * spends one durability each time it does. Repairable with Dusk Membrane.
 */
public class MembraneKite extends Item {
    public static final int DURABILITY = 128;

    /** Slow falling duration given per apply, in ticks. */
    private static final int EFFECT_TICKS = 40;

    public MembraneKite(Properties properties) {
        super(properties);
    }

    /** The item's properties: durability, rarity, repair item and lore. */
    public static Properties properties() {
        return new Properties()
            .durability(DURABILITY)
            .rarity(Rarity.RARE)
            .repairable(ModItems.DUSK_MEMBRANE)
            .component(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("boss.ultimateskyblock.membrane_kite_lore"))));
    }

    /**
     * Whether the player is falling: airborne, not in liquid, not climbing, not
     * gliding or flying, and either moving down faster than 0.1 (by delta or known
     * movement) or having fallen more than 1.5 blocks.
     */
    static boolean falling(ServerPlayer player) {
        // Climbing, swimming, elytra gliding and creative flight never use the kite.
        if (player.onGround() || player.isInLiquid() || player.onClimbable()
                || player.isFallFlying() || player.getAbilities().flying) {
            return false;
        }
        // Either velocity source or an accumulated fall above 1.5 blocks counts, so a short hop
        // does not spend durability.
        return player.getDeltaMovement().y < -0.1
            || player.getKnownMovement().y < -0.1
            || player.fallDistance > 1.5;
    }

    /**
     * Slow-falls a falling holder of the kite and spends one durability.
     * @return whether this tick's fall was held
     */
    public static boolean apply(ServerPlayer player) {
        ItemStack kite = player.getOffhandItem();
        // Only the offhand counts; a kite in the main hand does nothing.
        if (!kite.is(ModItems.MEMBRANE_KITE) || !SkyblockConfig.get().bossesEnabled
                || !falling(player)) {
            return false;
        }
        // The 40-tick effect is renewed each falling tick and is ambient without particles, so it
        // lasts 2 seconds after the fall stops.
        player.addEffect(new MobEffectInstance(
            MobEffects.SLOW_FALLING, EFFECT_TICKS, 0, true, false, true));
        // One durability per held tick; at 128 durability that is 128 falling ticks before it
        // breaks.
        kite.hurtAndBreak(1, player, EquipmentSlot.OFFHAND);
        return true;
    }
}
