// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss: an entity kind.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    private int invulnerableTicks;

    public int getInvulnerableTicks() {
        return invulnerableTicks;
    }

    public void setInvulnerableTicks(int ticks) {
        this.invulnerableTicks = ticks;
    }
}
