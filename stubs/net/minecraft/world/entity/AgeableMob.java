// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: a mob with an age: a baby (below 0) grows up a tick
// at a time in its step (aiStep), and a parent's wait to breed again (above 0) runs down the same way.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    private int age;

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Age", com.mojang.serialization.Codec.INT).ifPresent(this::setAge);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
        setBaby(age < 0);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && isAlive()) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }

    public boolean canAgeUp() {
        return isBaby();
    }

    public void ageUp(int seconds) {
        if (age < 0) setAge(Math.min(0, age + seconds * 20));
    }

    /** A new baby of this mob's type, not yet added to the level. */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Entity child = getType().create(level, EntitySpawnReason.BREEDING);
        if (!(child instanceof AgeableMob baby)) return null;
        baby.setAge(-24000);
        return baby;
    }
}
