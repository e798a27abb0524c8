// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch: an entity kind.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    private boolean usingItem;

    public boolean isDrinkingPotion() {
        return usingItem;
    }

    public void setUsingItem(boolean using) {
        this.usingItem = using;
    }
}
