// Stand-in for Minecraft's net.minecraft.world.entity.animal.happyghast.HappyGhast: the happy ghast, which flies (no
// gravity). A ghastling (the baby a hydrated dried ghast becomes, a quarter of the size) grows up in 20 minutes. A
// harness used on a grown one is put on it; a harnessed one used is ridden (up to four riders), and it flies along its
// first rider's look, a fifth of a block a tick; its riders sit on its top. Through a portal it takes its riders along.
package net.minecraft.world.entity.animal.happyghast;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class HappyGhast extends Animal {
    /** A ghastling's age: it is grown 24000 ticks later. */
    public static final int BABY_START_AGE = -24000;
    private static final float BABY_SCALE = 0.2375F;
    private static final int MAX_PASSENGERS = 4;
    private static final double RIDDEN_SPEED = 0.2;

    public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
        super(type, level);
    }

    @Override
    public float getBbWidth() {
        return isBaby() ? super.getBbWidth() * BABY_SCALE : super.getBbWidth();
    }

    @Override
    public float getBbHeight() {
        return isBaby() ? super.getBbHeight() * BABY_SCALE : super.getBbHeight();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    public boolean isWearingBodyArmor() {
        return !getItemBySlot(EquipmentSlot.BODY).isEmpty();
    }

    /** A harness on a grown one puts it on; a harnessed one is mounted. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isBaby()) return super.mobInteract(player, hand);
        ItemStack stack = player.getItemInHand(hand);
        // Only a white harness is taken here, while in Minecraft a harness of any colour is.
        if (!isWearingBodyArmor() && stack.is(Items.WHITE_HARNESS)) {
            setItemSlot(EquipmentSlot.BODY, stack.copyWithCount(1));
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (isWearingBodyArmor() && !player.isSecondaryUseActive() && getPassengers().size() < MAX_PASSENGERS) {
            if (!level().isClientSide()) player.startRiding(this);
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /** The rider that steers: the first, when it is a player and the ghast is harnessed. */
    public @Nullable Player getControllingPassenger() {
        List<Entity> riders = getPassengers();
        return isWearingBodyArmor() && !riders.isEmpty() && riders.getFirst() instanceof Player player ? player : null;
    }

    /** Ridden, it flies along its rider's look; else it drifts to a stop. */
    @Override
    protected void travel() {
        Player rider = getControllingPassenger();
        if (rider == null) {
            super.travel();
            return;
        }
        setDeltaMovement(rider.getLookAngle().scale(RIDDEN_SPEED));
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) getPassengers().forEach(this::positionRider);
    }

    /** A rider sits on its top, carried along (it neither falls nor gathers a fall). */
    protected void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
        passenger.setDeltaMovement(Vec3.ZERO);
        passenger.resetFallDistance();
    }

    /** To another level its riders go along, on its top there, still riding. */
    @Override
    public Entity teleport(TeleportTransition transition) {
        List<Entity> riders = getPassengers();
        if (transition.newLevel() == level() || riders.isEmpty()) return super.teleport(transition);
        riders.forEach(Entity::stopRiding);
        Entity moved = super.teleport(transition);
        for (Entity rider : riders) {
            Entity arrived = rider.teleport(new TeleportTransition(transition.newLevel(), transition.position().add(0.0, getBbHeight(), 0.0),
                    Vec3.ZERO, rider.getYRot(), rider.getXRot(), TeleportTransition.DO_NOTHING));
            if (arrived == null) continue;
            arrived.setPortalCooldown();
            if (moved != null) arrived.startRiding(moved);
        }
        return moved;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (isWearingBodyArmor()) output.store("body_armor_item", ItemStack.CODEC, getItemBySlot(EquipmentSlot.BODY));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("body_armor_item", ItemStack.CODEC).ifPresent(stack -> setItemSlot(EquipmentSlot.BODY, stack));
    }
}
