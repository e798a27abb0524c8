// Stand-in for Minecraft's net.minecraft.world.entity.projectile.EyeOfEnder: a thrown eye of ender. It flies at most 12
// blocks toward the point it is sent to (rising 8 on the way), or to the point itself when that is nearer; after 80
// ticks it drops as an item, or one time in five shatters.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EyeOfEnder extends Entity {
    /** How far it flies each tick. */
    private static final double SPEED = 0.25;
    private static final int LIFE = 80;

    private ItemStack item = new ItemStack(Items.ENDER_EYE);
    private Vec3 target;
    private int life;
    private boolean surviveAfterDeath;

    public EyeOfEnder(EntityType<? extends EyeOfEnder> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public EyeOfEnder(Level level, double x, double y, double z) {
        this(EntityTypes.EYE_OF_ENDER, level);
        setPos(x, y, z);
    }

    @Override
    public boolean blocksBuilding() {
        return false;
    }

    public void setItem(ItemStack stack) {
        item = stack.copyWithCount(1);
    }

    /** Sends the eye toward the point: 12 blocks that way and 8 up, or onto the point within 12 blocks. */
    public void signalTo(Vec3 to) {
        double dx = to.x - getX(), dz = to.z - getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        target = distance > 12.0 ? new Vec3(getX() + dx / distance * 12.0, getY() + 8.0, getZ() + dz / distance * 12.0) : to;
        life = 0;
        surviveAfterDeath = getRandom().nextInt(5) > 0;
    }

    /** Flies toward its target; when its time is up it is gone, leaving the eye as an item unless it shattered. */
    @Override
    public void tick() {
        super.tick();
        if (target != null) {
            Vec3 to = target.subtract(position());
            // The eye moves straight at a fixed speed here, unlike Minecraft, where its own motion
            // eases toward the target.
            Vec3 step = to.length() <= SPEED ? to : to.normalize().scale(SPEED);
            setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
        }
        if (!level().isClientSide() && ++life > LIFE) {
            discard();
            if (surviveAfterDeath) level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), item));
        }
    }
}
