// Stand-in for Minecraft's net.minecraft.world.LockCode: the lock on a container (an item predicate).
package net.minecraft.world;

import java.util.Optional;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.world.item.ItemStack;

public record LockCode(Optional<ItemPredicate> predicate) {
    public static final LockCode NO_LOCK = new LockCode(Optional.empty());

    public LockCode(ItemPredicate predicate) {
        this(Optional.of(predicate));
    }

    public boolean unlocksWith(ItemStack stack) {
        return predicate.map(p -> p.test(stack)).orElse(true);
    }
}
