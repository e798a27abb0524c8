// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: a hostile mob; unless its kind registers its
// own goals it targets the nearest survival player in range, closes in and hits it (MeleeAttackGoal).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Minecraft's Monster adds no goals here; each kind registers its own.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        addPlayerTarget();
    }

    /** The targeting goal every hostile kind has: the nearest survival player. */
    protected void addPlayerTarget() {
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
}
