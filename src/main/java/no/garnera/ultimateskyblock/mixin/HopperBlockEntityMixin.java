package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.spongepowered.asm.mixin.Mixin;

/** Reports to LoopGuard how many items a container takes from a floor item entity. */
@Mixin(HopperBlockEntity.class)
public class HopperBlockEntityMixin {
    // The amount taken is measured on the source entity and credited to the receiving container.
    @WrapMethod(
        method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z"
    )
    private static boolean ultimateskyblock$pickup(
        Container destination,
        ItemEntity source,
        Operation<Boolean> original
    ) {
        Item item = source.getItem().getItem();
        // The count is read before the call, since the call shrinks or discards the source stack.
        int before = source.getItem().getCount();
        boolean moved = original.call(destination, source);
        // A failed or partial move reports the actual difference, which may be zero.
        LoopGuard.pickedUp(destination, source, item, before - source.getItem().getCount());
        return moved;
    }
}
