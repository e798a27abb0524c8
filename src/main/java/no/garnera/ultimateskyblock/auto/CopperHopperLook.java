/*
 * Builds the look-at line for a copper hopper: for a targeted copper hopper block entity, it
 * gathers the hover name of each non-empty slot and shows them comma-joined, or a no-filter
 * message when all slots are empty.
 */
package no.garnera.ultimateskyblock.auto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/**
 * The look-at line for a copper hopper: the kinds its slots filter for.
 */
public final class CopperHopperLook implements LookAt.Provider {

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // A target with no position, or whose block entity is not a copper hopper, yields no
        // lines.
        if (target.pos() == null
                || !(level.getBlockEntity(target.pos()) instanceof CopperHopperBlockEntity hopper)) {
            return List.of();
        }
        // Only the kinds are listed, not the counts.
        List<Component> kinds = new ArrayList<>();
        // One name per non-empty slot, so two slots holding the same kind list it twice.
        for (int slot = 0; slot < CopperHopperBlockEntity.SIZE; slot++) {
            ItemStack held = hopper.getItem(slot);
            if (!held.isEmpty()) {
                kinds.add(held.getHoverName());
            }
        }
        Component state = kinds.isEmpty()
                ? Component.translatable("auto.ultimateskyblock.copper_hopper.no_filter")
                : ComponentUtils.formatList(kinds, Component.literal(", "));
        // The icon is the targeted block as an item, beside the label and the slot list.
        return List.of(new LookLine(new ItemStack(level.getBlockState(target.pos()).getBlock()),
                Component.translatable("auto.ultimateskyblock.copper_hopper.takes"), state));
    }
}
