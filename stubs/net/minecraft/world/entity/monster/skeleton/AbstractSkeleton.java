// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton (skeletons, strays, bogged):
// a Monster with a bow that draws and shoots arrows at its target from up to fifteen blocks (RangedBowAttackGoal).
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class AbstractSkeleton extends Monster implements RangedAttackMob {
    public AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide() && !(this instanceof WitherSkeleton)) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
    }

    @Override
    protected void registerGoals() {
        if (this instanceof WitherSkeleton) {
            super.registerGoals();
            return;
        }
        goalSelector.addGoal(4, new RangedBowAttackGoal<>(this, 1.0, 20, 15.0F));
        addPlayerTarget();
    }

    /** Shoots an arrow at the target, aimed a little high for the drop. */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        Arrow arrow = new Arrow(level(), this, new ItemStack(Items.ARROW), getMainHandItem());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.3333) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2;
        // Inaccuracy is fixed at 0 here, where the game's skeleton spreads its shot by difficulty.
        arrow.shoot(dx, dy, dz, 1.6F, 0.0F);
        level().addFreshEntity(arrow);
    }
}
