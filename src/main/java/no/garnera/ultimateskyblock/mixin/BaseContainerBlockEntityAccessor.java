/*
 * Mixin-generated field accessors for BaseContainerBlockEntity; cast a container block entity to
 * this interface to read its lock or set its name.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.LockCode;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a container's lock and custom name. */
@Mixin(BaseContainerBlockEntity.class)
public interface BaseContainerBlockEntityAccessor {
    @Accessor("lockKey")
    LockCode ultimateskyblock$getLock();

    /**
     * Null is allowed and leaves the container without a custom name.
     */
    @Accessor("name")
    void ultimateskyblock$setName(@Nullable Component name);
}
