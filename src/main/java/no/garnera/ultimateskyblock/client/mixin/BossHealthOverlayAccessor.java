/*
 * Mixin getter for the overlay's private map of boss bars keyed by UUID; it returns the overlay's
 * own field reference.
 */
package no.garnera.ultimateskyblock.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the boss bars currently shown. */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> ultimateskyblock$events();
}
