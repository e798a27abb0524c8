package no.garnera.ultimateskyblock.client.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientGlow;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.ui.HudText;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.LookAtPayload;
import no.garnera.ultimateskyblock.ui.LookLine;

/**
 * Read-out of what the player is looking at, drawn below the crosshair. Rows render top-down in their order. An empty list draws nothing.
 */
public final class LookAtHud {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "look_at");

	private static final int MAX_ROWS = 4;
	private static final int REBUILD_TICKS = 2;

	/**
	 * Starts empty so the read-out shows nothing until the server answers, and a disconnect
	 * returns it to this.
	 */
	private static LookAtPayload payload = LookAtPayload.NONE;
	private static boolean dirty;
	private static BooleanSupplier suppressed = () -> false;

	private static final List<LookLine> LINES = new ArrayList<>(MAX_ROWS);
	/**
	 * Read-only view over LINES for callers; it follows every rebuild, since it wraps the same
	 * list.
	 */
	private static final List<LookLine> VIEW = Collections.unmodifiableList(LINES);
	// Per-row widths beside LINES, text and then state, shared by layout and draw.
	private static final int[] TEXT_W = new int[MAX_ROWS];
	private static final int[] STATE_W = new int[MAX_ROWS];
	private static int ticks;

	private LookAtHud() {}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(LookAtPayload.TYPE, (received, context) -> {
			payload = received;
			dirty = true;
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			payload = LookAtPayload.NONE;
			LINES.clear();
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// A new payload rebuilds on the next tick; otherwise the rows refresh every
			// REBUILD_TICKS ticks, so the crosshair and plinth rows follow the view between
			// payloads.
			if (dirty || ++ticks % REBUILD_TICKS == 0) {
				dirty = false;
				rebuild(client);
			}
		});
		// Drawn right after the vanilla crosshair, so the rows sit beneath it.
		HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, LookAtHud::extract);
	}

	/**
	 * Only the server's rows are hidden while the condition holds; the ghost, plinth and monster
	 * rows still show.
	 */
	public static void suppressWhen(BooleanSupplier condition) {
		suppressed = condition;
	}

	/** The server's answer for the block under the crosshair. */
	public static LookAtPayload answer() {
		return payload;
	}

	public static List<LookLine> lines() {
		return VIEW;
	}

	/** A row's text, null past the end. */
	public static String text(int i) {
		// Returns null rather than throwing, so callers can probe rows one past the end.
		return i < LINES.size() ? LINES.get(i).text().getString() : null;
	}

	private static void rebuild(Minecraft minecraft) {
		// Cleared first, so any early return below leaves the read-out empty.
		LINES.clear();
		if (minecraft.player == null || minecraft.level == null || !ClientSession.skyblock() || !ClientConfig.get().lookAtReadout) return;
		if (!payload.lines().isEmpty() && !suppressed.getAsBoolean()) LINES.addAll(payload.lines());
		if (minecraft.getCameraEntity() != null) {
			Vec3 eye = minecraft.getCameraEntity().getEyePosition();
			// The ray runs from the eye along the view for the player's block reach, so only a
			// cell within reach gives a ghost row.
			var cell = ClientGlow.looked(eye,
					eye.add(minecraft.getCameraEntity().getViewVector(1F).scale(minecraft.player.blockInteractionRange())));
			if (cell != null) LINES.add(LookLine.of(Component.translatable("ghost_preview.ultimateskyblock.place", cell)));
		}
		Component plinth = PlinthHud.line();
		if (plinth != null) LINES.add(LookLine.of(plinth));
		// Spectators get no monster row.
		if (!minecraft.player.isSpectator()) {
			Component monster = CrosshairReadHud.line();
			if (monster != null) LINES.add(LookLine.of(monster));
		}
		// Keep at most MAX_ROWS rows, dropping the last ones.
		while (LINES.size() > MAX_ROWS) LINES.removeLast();
		Font font = minecraft.font;
		for (int i = 0; i < LINES.size(); i++) {
			// Widths are measured here, once per rebuild, so drawing only reads them; TEXT_W and
			// STATE_W stay valid for index i only up to LINES.size().
			TEXT_W[i] = HudText.width(font, LINES.get(i).text());
			STATE_W[i] = LINES.get(i).state().getString().isEmpty() ? 0 : HudText.width(font, LINES.get(i).state());
		}
	}

	/** Draws the rows below the crosshair. A row with an item icon is taller and gives the icon room before its text. */
	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		var minecraft = Minecraft.getInstance();
		int rows = LINES.size();
		// Nothing is drawn with no rows or with the HUD hidden (F1).
		if (rows == 0 || minecraft.gui.hud.isHidden()) return;
		var font = minecraft.font;
		// The first row starts 12 pixels below the screen centre, where the crosshair sits.
		int y = graphics.guiHeight() / 2 + 12;
		for (int i = 0; i < rows; i++) {
			LookLine line = LINES.get(i);
			boolean icon = !line.icon().isEmpty();
			// An icon row is at least 18 high to fit the item; any row grows if the scaled line
			// height is taller.
			int height = Math.max(icon ? 18 : 12, HudText.line(12));
			// The text gets what the screen width leaves after the icon, the gap and the state.
			int gap = STATE_W[i] > 0 ? 6 : 0;
			// Six pixels each side are kept clear, so the panel never spans the whole screen.
			int textW = Math.min(TEXT_W[i], graphics.guiWidth() - 12 - (icon ? 20 : 0) - gap - STATE_W[i]);
			int width = (icon ? 20 : 0) + textW + gap + STATE_W[i];
			// Centred on the screen; the fill extends 3 pixels past each edge as padding.
			int x = graphics.guiWidth() / 2 - width / 2;
			// 0xC0000000 is black at about three-quarters opacity.
			graphics.fill(x - 3, y, x + width + 3, y + height, 0xC0000000);
			int textY = y + (height - HudText.line(8)) / 2;
			if (icon) {
				graphics.item(line.icon(), x, y + 1);
				x += 20;
			}
			// A line still too long for what the screen offers truncates to it instead of drawing past the panel.
			if (textW < TEXT_W[i]) HudText.text(graphics, font, TextFit.line(font, line.text(), (int) (textW / HudText.scale())), x, textY, 0xFFE0E0E0);
			else HudText.text(graphics, font, line.text(), x, textY, 0xFFE0E0E0);
			if (STATE_W[i] > 0) HudText.text(graphics, font, line.state(), x + textW + gap, textY, 0xFFC8C8C8);
			y += height;
		}
	}
}
