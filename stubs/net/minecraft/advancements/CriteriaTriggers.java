// Stand-in for Minecraft's net.minecraft.advancements.CriteriaTriggers, as the mod also names it in this package.
package net.minecraft.advancements;

import net.minecraft.advancements.triggers.BeeNestDestroyedTrigger;

public final class CriteriaTriggers {
    public static final BeeNestDestroyedTrigger BEE_NEST_DESTROYED =
            net.minecraft.advancements.triggers.CriteriaTriggers.BEE_NEST_DESTROYED;

    private CriteriaTriggers() {
    }
}
