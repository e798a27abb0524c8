package no.garnera.ultimateskyblock.client.skill;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.ui.HudText;
import no.garnera.ultimateskyblock.network.PerkKeyPayload;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.ui.PerkHudModel;
import no.garnera.ultimateskyblock.ui.PerkKeyMode;
import no.garnera.ultimateskyblock.ui.Pulse;

/**
 * The capstone box, the wide-mining badge and the pending-pick reminder beside the hotbar, and the
 * perk key that sends taps and holds to the server. Hidden with the rest of the HUD.
 */
public final class PerkHud {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "perks");

    private static final int BOX = 20;
    private static final int GOLD = 0xFFFFAA00;
    private static final int PICK = 0xFF80FF20;
    private static final int PIP_EMPTY = ARGB.color(0xFF, 0xA0, 0x90, 0x60);
    private static KeyMapping key;
    // Rebuilt only when the setting or the milliseconds actually change: the mode keeps state.
    private static PerkKeyMode keyMode;
    private static String keyModeSetting = "";
    private static long keyModeHold = -1;

    private PerkHud() {}

    public static void register(KeyMapping perkKey) {
        key = perkKey;
        ClientTickEvents.END_CLIENT_TICK.register(PerkHud::tick);
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, ID, PerkHud::extract);
    }

    private static void tick(Minecraft client) {
        // Clicks left unconsumed would pile up and fire later, so they are drained every tick.
        while (key.consumeClick()) {
            // Clicks are drained; the mode works from whether the key is down.
        }
        if (!ready(client)) {
            // With a screen open or no player, a held key is dropped so it cannot finish as a
            // press afterwards.
            mode().reset();
            return;
        }
        PerkKeyMode.Press press = mode().tick(
                Util.getMillis(), key.isDown(), client.player.isShiftKeyDown());
        if (press != null) send(press == PerkKeyMode.Press.HOLD
                ? PerkKeyPayload.Press.HOLD : PerkKeyPayload.Press.TAP);
    }

    private static boolean ready(Minecraft client) {
        return client.player != null && client.gui.screen() == null && ClientSession.skyblock();
    }

    private static PerkKeyMode mode() {
        String setting = ClientConfig.get().perkHold;
        long hold = ClientConfig.get().perkHoldMs;
        if (keyMode == null || !setting.equals(keyModeSetting) || hold != keyModeHold) {
            // An unknown setting falls back to hold mode.
            PerkKeyMode.Mode parsed = PerkKeyMode.Mode.HOLD;
            try {
                parsed = PerkKeyMode.Mode.valueOf(setting.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {}
            keyMode = new PerkKeyMode(parsed, hold);
            keyModeSetting = setting;
            keyModeHold = hold;
        }
        return keyMode;
    }

    private static void send(PerkKeyPayload.Press press) {
        // Sent only when the server accepts the payload, so a server without it gets nothing.
        if (ClientPlayNetworking.canSend(PerkKeyPayload.TYPE)) {
            ClientPlayNetworking.send(new PerkKeyPayload(press));
        }
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientSession.skyblock() || !ClientSkills.active() || minecraft.player == null
                || minecraft.gui.hud.isHidden() || minecraft.debugEntries.isOverlayVisible()
                || minecraft.player.isSpectator()) return;
        Font font = minecraft.font;
        // Left of the hotbar and the offhand slot.
        int x = graphics.guiWidth() / 2 - 91 - 29 - 4 - BOX;
        int y = graphics.guiHeight() - 22;

        ItemStack held = minecraft.player.getMainHandItem();
        Capstone capstone = Capstone.forTool(held, ClientSkills.level(Skill.WOODCUTTING) >= ClientSkills.capstoneLevel());
        // Drawn only once the held tool's skill has reached the capstone level.
        if (capstone != null && ClientSkills.level(capstone.skill()) >= ClientSkills.capstoneLevel() && x >= 2) {
            capstone(graphics, font, capstone, x, y);
        }

        // The wide-mining badge, one slot further out, while a pickaxe is held with Hammer or Rockfall.
        int left = x - 4;
        if (ClientSkills.wide() && held.is(ItemTags.PICKAXES)
                && (ClientSkills.has(Perk.HAMMER) || ClientSkills.has(Perk.ROCKFALL))) {
            Component wide = Component.translatable("hud.ultimateskyblock.wide");
            int w = HudText.width(font, wide) + 6;
            if (left - w >= 2) {
                int h = Math.max(12, HudText.line(8) + 4);
                graphics.fill(left - w, y + 5, left, y + 5 + h, ARGB.color(0xAA, 0x3A, 0x2A, 0x08));
                graphics.outline(left - w, y + 5, w, h, GOLD);
                HudText.text(graphics, font, wide, left - w + 3, y + 7, GOLD);
            }
            // Moves further left even when the badge did not fit, so the reminder never overlaps
            // where it would be.
            left -= w + 4;
        }

        // A pulsing reminder while perk picks are pending.
        if (ClientSkills.pending() > 0) {
            Component pick = Component.translatable("hud.ultimateskyblock.pick",
                    Component.keybind("key.ultimateskyblock.skills"));
            int w = HudText.width(font, pick) + 8;
            if (left - w >= 2) {
                int a = Pulse.alpha(ClientConfig.get().reduceMotion, Util.getMillis(), 1130, 160, 255);
                graphics.fill(left - w, y + 9, left - w + 5, y + 14, ARGB.color(a, 0x80, 0xFF, 0x20));
                HudText.text(graphics, font, pick, left - w + 7, y + 7, PICK);
            }
        }
    }

    /** The capstone box: charge ring, skill icon, charge pips and the key hint. */
    private static void capstone(GuiGraphicsExtractor graphics, Font font, Capstone capstone, int x, int y) {
        Skill skill = capstone.skill();
        int charges = ClientSkills.charges(skill);
        int max = ClientSkills.maxCharges(skill);
        // Progress toward the next charge; full once the charges reach the cap.
        double progress = charges >= max ? 1
                : ClientSkills.units(skill) / (double) ClientSkills.unitsPerCharge(capstone);

        graphics.fill(x, y, x + BOX, y + BOX, ARGB.color(0x96, 0, 0, 0));
        ring(graphics, x, y, progress, charges > 0 ? GOLD : PIP_EMPTY);
        // In hold mode, holding the key traces a second ring with the hold's progress.
        PerkKeyMode modeNow = mode();
        // Only in hold mode and only with a charge to spend.
        if (modeNow.mode() == PerkKeyMode.Mode.HOLD && charges > 0 && modeNow.heldMs(Util.getMillis()) > 0) {
            ring(graphics, x, y, Math.min(1, modeNow.heldMs(Util.getMillis()) / (double) modeNow.holdMs()), PICK);
        }
        graphics.item(new ItemStack(skill.icon()), x + 2, y + 2);

        // The charge pips over the box.
        List<Boolean> pips = PerkHudModel.pips(charges, max);
        for (int i = 0; i < pips.size(); i++) {
            int px = x + 1 + i * 6;
            graphics.fill(px, y - 4, px + 5, y - 2, pips.get(i) ? GOLD : ARGB.color(0xC8, 0x40, 0x40, 0x40));
        }
        // The charge number: left of the pips if it fits, otherwise above them.
        int rise = 0;
        boolean numberLeft = false;
        if (!pips.isEmpty()) {
            String number = PerkHudModel.label(charges, max);
            int width = HudText.width(font, number);
            int height = HudText.line(8);
            int colour = charges > 0 ? GOLD : PIP_EMPTY;
            // Goes left of the pips only if it keeps a 2 pixel margin; otherwise it goes above and
            // lifts the key hint by its height.
            if (x - 2 - width >= 2) {
                HudText.text(graphics, font, number, x - 2 - width, y - 3 - height / 2, colour);
                numberLeft = true;
            } else {
                HudText.text(graphics, font, number, Math.max(2, x + BOX - width), y - 5 - height, colour);
                rise = height + 1;
            }
        }
        // The key hint, while a charge is banked.
        if (charges > 0) {
            Component label = Component.translatable(
                    "hud.ultimateskyblock.perk_key." + mode().mode().name().toLowerCase(Locale.ROOT),
                    key.getTranslatedKeyMessage());
            graphics.text(font, label, numberLeft ? x : Math.max(2, x + BOX / 2 - font.width(label) / 2),
                    y - 14 - rise, GOLD, true);
        }
    }

    /** A filling border, clockwise from the top-left corner, around a box. */
    private static void ring(GuiGraphicsExtractor graphics, int x, int y, double progress, int colour) {
        int side = BOX - 1;
        // The border's length is four sides of BOX - 1 pixels, 76 in all; progress 0.5 fills 38,
        // the whole top and 19 down the right.
        int filled = (int) Math.round(Math.max(0, Math.min(1, progress)) * side * 4);
        int top = Math.min(filled, side);
        graphics.fill(x, y, x + top, y + 1, colour);
        int right = Math.min(Math.max(filled - side, 0), side);
        graphics.fill(x + side, y, x + side + 1, y + right, colour);
        int bottom = Math.min(Math.max(filled - 2 * side, 0), side);
        graphics.fill(x + side + 1 - bottom, y + side, x + side + 1, y + side + 1, colour);
        int leftSide = Math.min(Math.max(filled - 3 * side, 0), side);
        graphics.fill(x, y + side + 1 - leftSide, x + 1, y + side + 1, colour);
    }

}
