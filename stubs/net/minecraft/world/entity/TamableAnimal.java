// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: an entity kind.
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    private EntityReference<LivingEntity> owner;
    private boolean orderedToSit;

    /**
     * Tameness here is just having an owner, where Minecraft keeps a separate tame flag.
     */
    public boolean isTame() {
        return owner != null;
    }

    public void tame(Player player) {
        this.owner = new EntityReference<>(player);
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity();
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.getUUID().equals(entity.getUUID());
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }
}
