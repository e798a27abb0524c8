/*
 * Registers the three haunt keys, stores each ghost state the server sends, and draws the ghost
 * HUD strip after the boss bar. The network receiver writes state and stateAt. The tick handler
 * and the HUD read them through ghost(), which must be true before a key click is sent or the
 * strip is drawn. On each tick, clicks on key i send IDS[i] to the server as a HauntPayload.
 */
package no.garnera.ultimateskyblock.client.ghost;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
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
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.network.GhostPayload;
import no.garnera.ultimateskyblock.network.HauntPayload;

import org.lwjgl.glfw.GLFW;

/**
 * The ghost layer: haunt keys and the HUD strip showing Unrest, the three
 * haunt slots and the haunted host.
 */
public final class ClientGhost {

	public static final KeyMapping.Category CATEGORY =
			KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ultimateskyblock", "ghost"));

	public static final KeyMapping OMEN = new KeyMapping("key.ultimateskyblock.haunt_omen", GLFW.GLFW_KEY_R, CATEGORY);
	public static final KeyMapping CHILL = new KeyMapping("key.ultimateskyblock.haunt_chill", GLFW.GLFW_KEY_Y, CATEGORY);
	public static final KeyMapping GUST = new KeyMapping("key.ultimateskyblock.haunt_gust", GLFW.GLFW_KEY_H, CATEGORY);

	public static final Identifier HUD = Identifier.fromNamespaceAndPath("ultimateskyblock", "ghost");

	/** Haunt ids sent to the server, in key order. */
	private static final String[] IDS = {"omen", "chill", "gust"};
	/**
	 * Parallel to IDS and to the icon array: the same index picks the key, the haunt id and the
	 * slot icon, so reorder all three together.
	 */
	private static final KeyMapping[] KEYS = {OMEN, CHILL, GUST};

	/**
	 * Built on the first draw, in slot order: Omen, Chill, Gust.
	 */
	private static ItemStack[] icons;

	/** Latest server state, and when it arrived — stale strips don't linger. */
	private static GhostPayload state;
	private static long stateAt;

	private ClientGhost() {
	}

	public static void register() {
		KeyMappingHelper.registerKeyMapping(OMEN);
		KeyMappingHelper.registerKeyMapping(CHILL);
		KeyMappingHelper.registerKeyMapping(GUST);

		ClientPlayNetworking.registerGlobalReceiver(GhostPayload.TYPE, (payload, context) -> {
			state = payload;
			// The arrival time is in milliseconds, and the three-second window in ghost() counts
			// from here.
			stateAt = Util.getMillis();
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			for (int i = 0; i < KEYS.length; i++) {
				// The loop drains every queued click. Clicks made while not a ghost, or while a
				// screen is open, are consumed and dropped rather than kept for later.
				while (KEYS[i].consumeClick()) {
					if (!ghost(client) || client.gui.screen() != null) continue;
					ClientPlayNetworking.send(new HauntPayload(IDS[i]));
				}
			}
		});
		HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR, HUD, ClientGhost::extract);
	}

	/** A ghost only while a state arrived in the last three seconds AND the player is a spectator. */
	public static boolean ghost(Minecraft client) {
		// The null check on state also covers stateAt, which is still zero before any state
		// arrives.
		return state != null
				&& Util.getMillis() - stateAt < 3000L
				&& client.player != null
				&& client.player.isSpectator();
	}

	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft client = Minecraft.getInstance();
		if (!ghost(client) || client.gui.hud.isHidden()) return;
		// Reads state once into a local, so every part of the strip uses the same payload.
		GhostPayload s = state;
		Font font = client.font;
		if (icons == null) {
			icons = new ItemStack[]{
					new ItemStack(Items.GLOW_INK_SAC),
					new ItemStack(Items.SNOWBALL),
					new ItemStack(Items.WIND_CHARGE)};
		}
		int slot = 22;
		int gap = 4;
		// 3*22 + 2*4 = 74 px. x then centres the strip horizontally.
		int width = 3 * slot + 2 * gap;
		int x = graphics.guiWidth() / 2 - width / 2;
		int y = graphics.guiHeight() - 44;

		// Unrest bar and its label above the slots.
		float unrest = s.unrest();
		int line = no.garnera.ultimateskyblock.client.ui.HudText.line(10);
		// The label sits one text line above the bar, and the bar sits 5 px above the slots. The
		// dark backing spans from the label's top to the slots' bottom, with 2 px to each side.
		int labelY = y - 4 - line;
		graphics.fill(x - 2, labelY, x + width + 2, y + slot, ARGB.color(150, 0, 0, 0));
		int barY = y - 5;
		graphics.fill(x, barY, x + width, barY + 3, ARGB.color(255, 42, 31, 58));
		// The fill is Unrest out of 100, capped at a full bar. For example, Unrest 40 fills
		// round(74 * 0.4) = 30 px.
		graphics.fill(x, barY, x + Math.round(width * Math.min(1f, unrest / 100f)),
				barY + 3, ARGB.color(255, 176, 124, 255));
		Component unrestText = Component.translatable("hud.ultimateskyblock.unrest", (int) unrest);
		no.garnera.ultimateskyblock.client.ui.HudText.text(graphics, font, unrestText,
				x + width / 2 - no.garnera.ultimateskyblock.client.ui.HudText.width(font, unrestText) / 2, labelY, ARGB.color(255, 232, 218, 255));

		boolean blocked = !s.blocked().isEmpty();
		for (int i = 0; i < 3; i++) {
			int sx = x + i * (slot + gap);
			// A missing cooldown or cost entry counts as 0, so a short list leaves that slot
			// unblocked on that count.
			int cooldown = i < s.cooldowns().size() ? s.cooldowns().get(i) : 0;
			int cost = i < s.costs().size() ? s.costs().get(i) : 0;
			// A slot is ready only with no block message, no cooldown left and enough Unrest. The
			// 1e-6 lets a float Unrest equal to the cost count as enough.
			boolean ready = !blocked && cooldown <= 0 && unrest + 1e-6 >= cost;
			graphics.fill(sx, y, sx + slot, y + slot, ARGB.color(ready ? 200 : 120, 48, 36, 68));
			graphics.item(icons[i], sx + 3, y + 3);
			if (!ready) {
				graphics.fill(sx, y, sx + slot, y + slot, ARGB.color(140, 0, 0, 0));
			}
			// Corner numbers: cooldown seconds when waiting, Unrest cost
			// otherwise.
			String top = slotNumber(cooldown, cost);
			graphics.text(font, Component.literal(top), sx + 1, y + 1,
					ready ? ARGB.color(255, 232, 218, 255) : ARGB.color(255, 160, 160, 160), true);
			Component key = KEYS[i].getTranslatedKeyMessage();
			graphics.text(font, key, sx + slot - font.width(key), y + slot - 9,
					ARGB.color(255, 255, 255, 255), true);
		}

		// A non-empty blocked string is used as a translation key, with the host as its argument.
		Component sub = blocked
				? Component.translatable(s.blocked(), s.host())
				: Component.translatable("hud.ultimateskyblock.haunting", s.host());
		no.garnera.ultimateskyblock.client.ui.HudText.text(graphics, font, sub,
				graphics.guiWidth() / 2 - no.garnera.ultimateskyblock.client.ui.HudText.width(font, sub) / 2, y + slot + 2,
				ARGB.color(255, 200, 192, 216));

		// Key hints, using the current bindings.
		Component hints = Component.translatable("hud.ultimateskyblock.ghost_keys",
				OMEN.getTranslatedKeyMessage(), CHILL.getTranslatedKeyMessage(), GUST.getTranslatedKeyMessage());
		no.garnera.ultimateskyblock.client.ui.HudText.text(graphics, font, hints,
				graphics.guiWidth() / 2 - no.garnera.ultimateskyblock.client.ui.HudText.width(font, hints) / 2, y + slot + 2 + line,
				ARGB.color(255, 152, 144, 168));
	}

	/** Corner number: cooldown in whole seconds, rounded up, or the cost. */
	public static String slotNumber(int cooldownTicks, int cost) {
		// Ceiling division by 20 ticks per second: 21 ticks gives (21+19)/20 = 2, shown as "2s",
		// and 20 ticks gives "1s". Zero or a negative cooldown shows the cost instead.
		return cooldownTicks > 0 ? ((cooldownTicks + 19) / 20) + "s" : String.valueOf(cost);
	}

	/** The latest ghost state, or null before any arrives. */
	public static GhostPayload state() {
		return state;
	}

	/** Omen's tint. */
	public static final int OMEN_COLOUR = 0xB07CFF;
}
