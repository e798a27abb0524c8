// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers: the copper golem's
// work. Empty-handed it goes to the nearest copper chest within sixteen blocks that holds items and takes a stack;
// holding items it goes to the nearest chest with room that isn't a copper chest and puts them in (putDownItem).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public class TransportItemsBetweenContainers {
    private static final double RANGE = 16.0;

    public void tick(ServerLevel level, PathfinderMob mob) {
        boolean holding = !mob.getMainHandItem().isEmpty();
        BlockEntity nearest = null;
        for (BlockEntity be : level.blockEntitiesView()) {
            boolean fits = be instanceof ChestBlockEntity chest && (chest.getBlockState().getBlock() instanceof CopperChestBlock ? !holding && !chest.isEmpty()
                    : holding && HopperBlockEntity.addItem(null, copyOf(chest), mob.getMainHandItem().copy(), null).getCount() < mob.getMainHandItem().getCount());
            double d = mob.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(be.getBlockPos()));
            if (fits && d < RANGE * RANGE && (nearest == null || d < mob.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(nearest.getBlockPos())))) nearest = be;
        }
        if (nearest == null) return;
        BlockPos at = nearest.getBlockPos();
        if (mob.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(at)) > 4.0) {
            mob.getNavigation().moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 1.0);
        } else if (holding) {
            putDownItem(mob, (Container) nearest);
        } else {
            pickUpItems(mob, (Container) nearest);
        }
    }

    /** A scratch copy of the container's slots, to see whether a stack would fit without moving it. */
    private static Container copyOf(Container container) {
        net.minecraft.world.SimpleContainer copy = new net.minecraft.world.SimpleContainer(container.getContainerSize());
        for (int i = 0; i < container.getContainerSize(); i++) copy.setItem(i, container.getItem(i).copy());
        return copy;
    }

    private static void pickUpItems(PathfinderMob mob, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, container.removeItem(slot, 16));
                container.setChanged();
                return;
            }
        }
    }

    /** Puts what the mob holds into the container; what does not fit stays in its hand. */
    private void putDownItem(PathfinderMob mob, Container container) {
        ItemStack rest = HopperBlockEntity.addItem(null, container, mob.getMainHandItem().copy(), null);
        mob.setItemSlot(EquipmentSlot.MAINHAND, rest);
        container.setChanged();
    }
}
