// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.BreedGoal: an animal in love walks to the nearest other
// animal of its kind in love within eight blocks and, after three seconds beside it, they breed.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal animal;
    private final double speedModifier;
    protected Animal partner;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = null;
        for (Animal other : animal.level().getEntitiesOfClass(Animal.class, animal.getBoundingBox().inflate(8.0))) {
            // Kind is matched by entity type here, where Minecraft's canMate compares classes.
            if (other != animal && other.getType() == animal.getType() && other.isInLove()
                    && (partner == null || animal.distanceToSqr(other) < animal.distanceToSqr(partner))) partner = other;
        }
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Minecraft also gives up when the partner is panicking; this stub does not check that.
        return partner.isAlive() && partner.isInLove() && loveTime < 60;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        animal.lookAt(partner, 10.0F, 10.0F);
        animal.getNavigation().moveTo(partner, speedModifier);
        if (++loveTime >= 60 && animal.distanceToSqr(partner) < 9.0 && animal.level() instanceof ServerLevel level) {
            animal.spawnChildFromBreeding(level, partner);
        }
    }
}
