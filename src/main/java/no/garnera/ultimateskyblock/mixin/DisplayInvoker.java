/*
 * Makes Display's setters for transformation, view range and position/rotation interpolation
 * duration callable from outside the entity, by casting a Display to this interface.
 */
package no.garnera.ultimateskyblock.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayInvoker {

	@Invoker("setTransformation")
	void ultimateskyblock$setTransformation(Transformation transformation);

	@Invoker("setViewRange")
	void ultimateskyblock$setViewRange(float range);

	@Invoker("setPosRotInterpolationDuration")
	void ultimateskyblock$setPosRotInterpolationDuration(int duration);
}
