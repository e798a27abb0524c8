/*
 * Mixin applies this interface to the furnace block entity, so other code can cast a furnace to it
 * and call the two private lookups through the methods below.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the furnace's private burn duration and speed multiplier lookups. */
@Mixin(AbstractFurnaceBlockEntity.class)
public interface FurnaceFuelInvoker {
    /**
     * Forwards to the furnace's own getBurnDuration with the same level and fuel stack; the string
     * must match the target method's name.
     */
    @Invoker("getBurnDuration")
    int ultimateskyblock$burnDuration(ServerLevel level, ItemStack stack);

    /**
     * Forwards to getSpeedMultiplier the same way.
     */
    @Invoker("getSpeedMultiplier")
    float ultimateskyblock$speedMultiplier(ServerLevel level, ItemStack stack);
}
