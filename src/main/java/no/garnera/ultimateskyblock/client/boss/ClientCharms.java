package no.garnera.ultimateskyblock.client.boss;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.ui.CharmCount;

/**
 * The charm tooltip line, read from YOUR OWN hotbar: it says whether a boss
 * charm counts, so you don't have to count the slots yourself.
 */
public final class ClientCharms {

    private ClientCharms() {}

    public static void register() {
        ItemTooltipCallback.EVENT.register(ClientCharms::tooltip);
    }

    /**
     * Adds the charm line only for live, non-spectator players in a skyblock session, and only on
     * boss items that carry a charm id.
     */
    private static void tooltip(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                net.minecraft.world.item.TooltipFlag flag,
                                java.util.List<net.minecraft.network.chat.Component> lines) {
        Player player = Minecraft.getInstance().player;
        if (player == null || player.isSpectator() || !player.isAlive()
                || !ClientSession.skyblock()) return;
        if (!BossItems.isBossItem(stack) || BossItems.charmId(stack) == null) return;

        // Right under the item name.
        lines.add(Math.min(1, lines.size()), text(lineFor(hotbar(player), stack)));
    }

    /**
     * Slots 0 to 8 of the player inventory are the hotbar.
     */
    public static java.util.List<ItemStack> hotbar(Player player) {
        java.util.List<ItemStack> hotbar = new java.util.ArrayList<>(9);
        for (int slot = 0; slot < 9; slot++) hotbar.add(player.getInventory().getItem(slot));
        return hotbar;
    }

    /** The slot the tooltip is asked about is found BY IDENTITY, so
     *  identical-looking charms stay distinct entries. A shown stack outside
     *  the hotbar is passed on as slot -1. */
    public static CharmCount.Line lineFor(java.util.List<ItemStack> hotbar, ItemStack shown) {
        int slot = -1;
        for (int i = 0; i < hotbar.size(); i++) {
            // Reference equality: an equal copy of a stack does not match here.
            if (hotbar.get(i) == shown) { slot = i; break; }
        }
        return lineAt(hotbar, slot);
    }

    /**
     * A slot of -1 means the shown stack is not in the hotbar; every slot passes its charm id,
     * which may be null.
     */
    public static CharmCount.Line lineAt(java.util.List<ItemStack> hotbar, int slot) {
        java.util.List<String> effects = new java.util.ArrayList<>(hotbar.size());
        for (ItemStack stack : hotbar) effects.add(BossItems.charmId(stack));
        return CharmCount.line(BossItems.countingSlots(hotbar), effects, slot);
    }

    public static Component text(CharmCount.Line line) {
        // The switch has no default, so a new status value stops it compiling until a colour is
        // chosen.
        ChatFormatting colour = switch (line.status()) {
            case COUNTS -> ChatFormatting.GREEN;
            // both mean this charm does not count
            case SAME_AS, BEHIND_THREE -> ChatFormatting.GOLD;
            case NOT_IN_HOTBAR -> ChatFormatting.GRAY;
        };
        // The array cast passes the args as varargs, not as one single argument.
        return Component.translatable(line.key(), (Object[]) line.args()).withStyle(colour);
    }
}
