// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Drowned: a zombie that, holding a trident (one in
// sixteen are made with one), throws it at its target from range (DrownedTridentAttackGoal), else hits in melee.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide() && getRandom().nextInt(16) == 0) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new DrownedTridentAttackGoal(this, 1.0, 40, 10.0F));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        addPlayerTarget();
    }

    /** Throws a trident at the target. */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        ThrownTrident trident = new ThrownTrident(level(), this, new ItemStack(Items.TRIDENT));
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.33) - trident.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2;
        // Thrown with no spread here, where the game's drowned spreads the throw by difficulty.
        trident.shoot(dx, dy, dz, 1.6F, 0.0F);
        level().addFreshEntity(trident);
    }

    /** The trident throw: only while the drowned holds a trident; it raises it while the goal runs. */
    static class DrownedTridentAttackGoal extends RangedAttackGoal {
        private final Drowned drowned;

        DrownedTridentAttackGoal(Drowned drowned, double speedModifier, int attackInterval, float attackRadius) {
            super(drowned, speedModifier, attackInterval, attackInterval, attackRadius);
            this.drowned = drowned;
        }

        @Override
        public boolean canUse() {
            return super.canUse() && drowned.getMainHandItem().is(Items.TRIDENT);
        }

        @Override
        public void start() {
            super.start();
            drowned.startUsingItem(InteractionHand.MAIN_HAND);
        }

        @Override
        public void stop() {
            super.stop();
            drowned.stopUsingItem();
        }
    }
}
