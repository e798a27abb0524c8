// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: an entity kind.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Allay extends PathfinderMob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    private final SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean isDancing() {
        return dancing;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }
}
