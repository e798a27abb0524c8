// Stand-in for Minecraft's net.minecraft.world.entity.animal.sheep.Sheep: an entity kind.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    private boolean sheared;

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }

    public boolean readyForShearing() {
        return isAlive() && !sheared && !isBaby();
    }

    /** Shears the sheep: it is marked sheared and drops a block of wool. */
    public void shear(ServerLevel level, SoundSource source, ItemStack shears) {
        // Ignores source and shears; Minecraft plays the shear sound and drops wool of the sheep's
        // color.
        setSheared(true);
        spawnAtLocation(level, new ItemStack(Items.WHITE_WOOL));
    }
}
