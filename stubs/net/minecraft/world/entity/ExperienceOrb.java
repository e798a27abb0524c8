// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: an orb worth some experience.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE = EntityType.Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC)
            .sized(0.5F, 0.5F).build(null);

    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(TYPE, level);
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    public boolean blocksBuilding() {
        return false;
    }

    public int getValue() {
        return value;
    }

    /** A player touching the orb takes its experience. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || isRemoved()) return;
        // There is no pickup delay and no mending repair here, unlike the game.
        player.giveExperiencePoints(value);
        discard();
    }

    /** Spawns orbs worth the given experience at the place. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            // Each orb takes up to 2477 at once, so 100 makes one orb of 100. The game instead
            // splits the total into fixed sizes (100 gives 73, 17, 7 and 3) and merges them into
            // nearby orbs.
            int value = Math.min(amount, 2477);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, value));
        }
    }
}
