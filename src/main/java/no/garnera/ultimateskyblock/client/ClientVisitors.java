package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.network.VisitorPayload;

/**
 * The visitor trade view as it is shown: the flame badge over the hot offer, the
 * coloured kind strips, and the legend. It keeps the last visitor payload, including the
 * last chest's view when an update names no container.
 */
public final class ClientVisitors {
    // The furnace's flame sprite, drawn on the hot badge.
    private static final net.minecraft.resources.Identifier FLAME =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/furnace/lit_progress");
    private static final int ORANGE = 0xFFFF8A1F;
    /**
     * Container -1 and hot -1 mean nothing is known; the empty kinds string makes kind and legend
     * return nothing.
     */
    private static VisitorPayload last = new VisitorPayload("", "tamsin", 0, -1, -1, 0, "");
    /** The kind letters of each group, their colours and their translation keys. */
    private static final String[] GROUP_KINDS = {"bhft", "ga", "r", "l", "cn"};
    private static final int[] GROUP_COLOURS = {0xFF55D060, 0xFFB8B8B8, 0xFFC070FF, 0xFF50C8E8, 0xFFFFC030};
    private static final String[] GROUP_KEYS = {"pays", "goods", "rug", "lost", "charter"};

    private ClientVisitors() {
    }

    public static void register() {
        // An update with container below 0 keeps the last container, hot slot and kinds, but takes
        // persona, next, ticks and board from the new payload.
        ClientPlayNetworking.registerGlobalReceiver(VisitorPayload.TYPE, (payload, context) ->
                last = payload.container() < 0 && last.container() >= 0
                        // No container in this update: keep the last chest, hot slot and kinds.
                        ? new VisitorPayload(payload.persona(), payload.next(), payload.ticks(),
                                last.container(), last.hot(), payload.board(), last.kinds())
                        : payload);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                last = new VisitorPayload("", "tamsin", 0, -1, -1, 0, ""));
    }

    public static VisitorPayload last() {
        return last;
    }

    /** The hot slot of that container, if it is the last one seen. */
    public static int hot(int container) {
        return last.container() == container ? last.hot() : -1;
    }

    /** The kind for that slot of that container, if known. */
    public static char kind(int container, int index) {
        // '\0' means no kind, the same value the legend uses to mean nothing is hovered.
        return last.container() == container && index >= 0 && index < last.kinds().length()
                ? last.kinds().charAt(index) : '\0';
    }

    private static int group(char kind) {
        for (int i = 0; i < GROUP_KINDS.length; i++) {
            // Each letter belongs to the first group whose string contains it; an unknown letter
            // gives -1 and draws no strip.
            if (GROUP_KINDS[i].indexOf(kind) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** The coloured strip on a slot's left edge. */
    public static void strip(net.minecraft.client.gui.GuiGraphicsExtractor graphics, char kind, int x, int y) {
        int group = group(kind);
        if (group >= 0) {
            graphics.fill(x + 1, y + 1, x + 4, y + 19, GROUP_COLOURS[group]);
        }
    }

    /**
     * True when this offer pays emeralds for goods, has stock left, and the player carries
     * the goods to pay.
     */
    public static boolean ready(net.minecraft.world.inventory.MerchantMenu menu,
                                net.minecraft.world.item.trading.MerchantOffer offer) {
        // Only offers that sell goods for emeralds count: the result must be emeralds and the
        // first cost must not be.
        if (!offer.getResult().is(net.minecraft.world.item.Items.EMERALD)
                || offer.getCostA().is(net.minecraft.world.item.Items.EMERALD)
                || offer.isOutOfStock()) {
            return false;
        }
        return carried(menu, offer.getItemCostA()) >= offer.getCostA().getCount()
                && (offer.getItemCostB().isEmpty()
                || carried(menu, offer.getItemCostB().get()) >= offer.getItemCostB().get().count());
    }

    private static int carried(net.minecraft.world.inventory.MerchantMenu menu,
                               net.minecraft.world.item.trading.ItemCost cost) {
        net.minecraft.client.player.LocalPlayer player =
                net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }
        int count = 0;
        // Favorites are not counted as payment.
        for (net.minecraft.world.item.ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (!stack.isEmpty() && !no.garnera.ultimateskyblock.inventory.Favorites.is(stack)
                    && cost.test(stack)) {
                count += stack.getCount();
            }
        }
        // The payment slots hold what the player has already put in.
        for (int slot = 0; slot < 2; slot++) {
            net.minecraft.world.item.ItemStack stack = menu.getSlot(slot).getItem();
            if (!stack.isEmpty() && cost.test(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** The green tick stamping an offer the player can answer. */
    public static void tick(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                            net.minecraft.client.gui.Font font, int x, int y) {
        graphics.text(font, "\u2714", x + 5, y + 1, 0xFF6CFF5A, true);
    }

    /** The legend of the groups present in that container, with the hovered kind's sentence. */
    public static void legend(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                              net.minecraft.client.gui.Font font, int container, int centre,
                              int y, int maxWidth, char hovered, boolean ready) {
        if (last.container() != container || last.kinds().isEmpty()) {
            return;
        }
        java.util.List<Integer> groups = new java.util.ArrayList<>();
        int width = 0;
        for (int i = 0; i < GROUP_KINDS.length; i++) {
            final int group = i;
            if (last.kinds().chars().anyMatch(c -> GROUP_KINDS[group].indexOf(c) >= 0)) {
                groups.add(i);
                // Each entry is a 6px swatch plus 3px gap (9), the label, then an 8px gap; the
                // trailing gap is removed after the loop.
                width += 9 + font.width(net.minecraft.network.chat.Component
                        .translatable("trade.ultimateskyblock.group." + GROUP_KEYS[i])) + 8;
            }
        }
        width -= 8;
        // Two rows when the groups would not fit one.
        int rows = width > maxWidth ? 2 : 1;
        // Ceiling division: for example 5 groups over 2 rows gives 3 on the first row and 2 on the
        // second.
        int perRow = (groups.size() + rows - 1) / rows;
        graphics.fill(centre - maxWidth / 2 - 3, y - 2,
                centre + maxWidth / 2 + 3,
                y + rows * 10 + (hovered != '\0' ? 22 : 0), 0xA0000000);
        for (int row = 0; row < rows; row++) {
            java.util.List<Integer> line = groups.subList(
                    row * perRow, Math.min(groups.size(), (row + 1) * perRow));
            int lineWidth = -8;
            for (int group : line) {
                lineWidth += 9 + font.width(net.minecraft.network.chat.Component
                        .translatable("trade.ultimateskyblock.group." + GROUP_KEYS[group])) + 8;
            }
            int x = centre - lineWidth / 2;
            for (int group : line) {
                net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component
                        .translatable("trade.ultimateskyblock.group." + GROUP_KEYS[group]);
                graphics.fill(x, y + row * 10 + 1, x + 6, y + row * 10 + 7, GROUP_COLOURS[group]);
                graphics.text(font, name, x + 9, y + row * 10, 0xFFFFFFFF, false);
                x += 9 + font.width(name) + 8;
            }
        }
        if (hovered != '\0') {
            // The hovered kind's sentence, below the key, wrapped to the width and cut
            // after two lines.
            int ly = y + rows * 10 + 2;
            net.minecraft.network.chat.Component sentence = ready
                    ? net.minecraft.network.chat.Component.translatable("trade.ultimateskyblock.kind." + hovered)
                    .append(" ").append(net.minecraft.network.chat.Component
                            .translatable("trade.ultimateskyblock.ready"))
                    : net.minecraft.network.chat.Component.translatable("trade.ultimateskyblock.kind." + hovered);
            for (var part : font.split(sentence, maxWidth)) {
                // The checks pass at ly offsets of 2 and 12 below the rows, so at most two wrapped
                // lines are drawn.
                if (ly > y + rows * 10 + 12) {
                    break;
                }
                graphics.centeredText(font, part, centre, ly, 0xFFFFE080);
                ly += 10;
            }
        }
    }

    /** The HOT badge: an orange frame, the flame and the label. */
    public static void badge(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                             net.minecraft.client.gui.Font font, int x, int y) {
        // An 88 by 20 frame, one pixel thick on each side.
        graphics.fill(x, y, x + 88, y + 1, ORANGE);
        graphics.fill(x, y + 19, x + 88, y + 20, ORANGE);
        graphics.fill(x, y, x + 1, y + 20, ORANGE);
        graphics.fill(x + 87, y, x + 88, y + 20, ORANGE);
        graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, FLAME,
                x + 44, y + 5, 10, 10);
        graphics.text(font, net.minecraft.network.chat.Component.translatable("screen.ultimateskyblock.hot")
                .withStyle(net.minecraft.ChatFormatting.BOLD), x + 24, y + 6, ORANGE, true);
    }
}
