// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: a flying helper with a one-slot inventory;
// given an item by a player (mobInteract) it holds one of it.
// Each tick its brain senses the nearest item like the one in its hand (NEAREST_VISIBLE_WANTED_ITEM), AllayAi chooses
// where it goes (updateActivity), and it flies there: it picks the wanted item up, or, carrying items, throws them at
// its deposit place (AllayAi.getItemDepositPosition), as their thrower.
package net.minecraft.world.entity.animal.allay;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Allay extends PathfinderMob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        setNoGravity(true);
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

    @Override
    protected void customServerAiStep(ServerLevel level) {
        ItemStack hand = getMainHandItem();
        ItemEntity wanted = null;
        if (!hand.isEmpty()) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(32.0, 16.0, 32.0))) {
                // No line-of-sight check; Minecraft's sensor needs the item visible.
                if (item.isAlive() && !item.hasPickUpDelay() && ItemStack.isSameItemSameComponents(item.getItem(), hand)
                        && (wanted == null || distanceToSqr(item) < distanceToSqr(wanted))) wanted = item;
            }
        }
        getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM, Optional.ofNullable(wanted));
        AllayAi.updateActivity(this);
        getBrain().getMemory(MemoryModuleType.WALK_TARGET).ifPresent(walk -> {
            Vec3 to = walk.getTarget().currentPosition();
            getMoveControl().setWantedPosition(to.x, to.y, to.z, walk.getSpeedModifier());
        });
        Optional<ItemEntity> item = getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM);
        if (item.isPresent() && item.get().isAlive() && distanceToSqr(item.get()) < 2.25) {
            ItemStack rest = inventory.addItem(item.get().getItem().copy());
            if (rest.isEmpty()) item.get().discard();
            else item.get().setItem(rest);
        } else if (!inventory.isEmpty()) {
            AllayAi.getItemDepositPosition(this).ifPresent(at -> {
                Vec3 to = at.currentPosition();
                if (distanceToSqr(to) < 9.0) throwItemsAt(level, to);
            });
        }
    }

    private void throwItemsAt(ServerLevel level, Vec3 to) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.removeItemNoUpdate(slot);
            if (stack.isEmpty()) continue;
            ItemEntity thrown = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
            thrown.setDeltaMovement(to.subtract(thrown.position()).normalize().scale(0.3));
            thrown.setThrower(this);
            thrown.setDefaultPickUpDelay();
            level.addFreshEntity(thrown);
        }
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /**
     * Used with an item while its hand is empty: it takes one of it to hold (the kind it then fetches) and likes the
     * player; used with an empty hand while it holds one, it gives it back.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand), own = getMainHandItem();
        // No duplication; in Minecraft a dancing allay given an amethyst shard duplicates instead.
        if (own.isEmpty() && !held.isEmpty()) {
            setItemInHand(InteractionHand.MAIN_HAND, held.copyWithCount(1));
            held.consume(1, player);
            getBrain().setMemory(MemoryModuleType.LIKED_PLAYER, player.getUUID());
            return InteractionResult.SUCCESS;
        }
        // Keeps its gathered items; Minecraft's allay also throws its inventory out when handing
        // the item back.
        if (!own.isEmpty() && held.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.getInventory().add(own);
            getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Where the allay is walking: for AllayAi to set. */
    void walkTo(WalkTarget target) {
        getBrain().setMemory(MemoryModuleType.WALK_TARGET, target);
    }
}
