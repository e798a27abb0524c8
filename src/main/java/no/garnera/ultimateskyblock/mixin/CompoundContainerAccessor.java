/*
 * Reads the two containers a CompoundContainer joins, so callers can work with each half on its
 * own.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompoundContainer.class)
public interface CompoundContainerAccessor {

	@Accessor("container1")
	Container ultimateskyblock$container1();

	@Accessor("container2")
	Container ultimateskyblock$container2();
}
