package no.garnera.ultimateskyblock.client.hud;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.skill.ClientSlaying;
import no.garnera.ultimateskyblock.client.ui.HudText;

/**
 * A small ring icon drawn in the lower right corner of {@link InfoHud}'s
 * box while {@link ClientSlaying#horn()} holds; in the screen corner when
 * the info box is off.
 */
public final class HornRing {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "horn_ring");

	private static final int SIZE = 9;
	/** Ring colour. */
	private static final int RING = 0xFFD83A3A;
	/** Colour of the moon inside the ring. */
	private static final int MOON = 0xFFF0E6C0;

	private HornRing() {}

	/** Attach {@link #ID} after the info box. */
	public static void register() {
		HudElementRegistry.attachElementAfter(InfoHud.ID, ID, HornRing::extract);
	}

	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft client = Minecraft.getInstance();
		// InfoHud.visible also gates the icon when the info box is off, so it only shows in
		// Skyblock with the HUD up.
		if (!ClientSlaying.horn() || !InfoHud.visible(client)) return;

		boolean right = ClientConfig.get().rightCorner();
		int top = InfoHud.top(client);
		final int x;
		final int y;
		if (ClientConfig.get().hudOff()) {
			// No box: draw in the corner itself.
			x = right ? graphics.guiWidth() - SIZE - InfoHud.PAD : InfoHud.PAD;
			y = top + 1;
		} else {
			Font font = client.font;
			List<Component> lines = InfoHud.lines(client, client.player);
			// Same box metrics as InfoHud; the icon sits in the box's
			// lower right corner, on the last line.
			int width = HudText.line(InfoHud.MIN_WIDTH);
			// Must match InfoHud.block's width calculation or the icon drifts off the box corner;
			// this does not add the prompt row's width.
			for (Component line : lines) width = Math.max(width, HudText.width(font, line));
			int boxWidth = width + InfoHud.PAD * 2;
			int boxX = right ? graphics.guiWidth() - boxWidth - 2 : 2;
			x = boxX + boxWidth - InfoHud.PAD - SIZE;
			// Places the icon on the last info line; the -1 raises the 9px icon to sit level with
			// the text.
			y = top + InfoHud.PAD + (lines.size() - 1) * HudText.line(InfoHud.LINE) - 1;
		}

		ring(graphics, x, y);
	}

	/**
	 * The icon: a 9x9 pixel ring with a moon inside, its shadow cut out
	 * by a second circle offset up and to the right.
	 */
	private static void ring(GuiGraphicsExtractor graphics, int x, int y) {
		// Centre of the 9x9 grid, pixels 0 to 8.
		final double c = 4d;
		for (int dy = 0; dy < SIZE; dy++) {
			for (int dx = 0; dx < SIZE; dx++) {
				double d = Math.hypot(dx - c, dy - c);
				// Distance to a centre shifted 1.2 right and 0.8 up, the circle that cuts the
				// crescent out of the moon.
				double s = Math.hypot(dx - c - 1.2d, dy - c + 0.8d);
				// The ring band wins over the moon; pixels in neither stay unpainted.
				int ring = (d >= 3.3d && d <= 4.4d) ? RING
						: (d <= 2.4d && s > 1.9d) ? MOON : 0;
				if (ring != 0) {
					graphics.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, ring);
				}
			}
		}
	}
}
