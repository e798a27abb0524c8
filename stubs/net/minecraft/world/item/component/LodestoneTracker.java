// Stand-in for Minecraft's net.minecraft.world.item.component.LodestoneTracker: the lodestone a compass points at.
package net.minecraft.world.item.component;

import java.util.Optional;
import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
