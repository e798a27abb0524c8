package no.garnera.ultimateskyblock.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.ui.HudText;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.TrackerPayload;
import no.garnera.ultimateskyblock.ui.CollapseClock;
import no.garnera.ultimateskyblock.ui.CrewLine;
import no.garnera.ultimateskyblock.ui.InfoLines;

/**
 * The tracker panel: the next advancement and its progress, and the crew line, drawn below the shared readouts ({@link InfoHud}).
 */
public final class SkyblockHud {
	/** Width, in scaled pixels, that the tracker text wraps to. */
	private static final int TRACKER_WIDTH = 160;
	private static final int BAR = 0xFF55AA55;
	private static final int BAR_EMPTY = 0xFF5A5A5A;
	private static final int OBJECTIVE = 0xFFC8C8C8;

	private static TrackerPayload tracker = TrackerPayload.NONE;
	private static TrackerPayload laidOut;
	private static Font laidOutFont;
	private static Language laidOutLanguage;
	private static float laidOutScale;
	private static List<FormattedCharSequence> lines = List.of();
	private static int titleLines;
	private static int linesWidth;
	private static Component oneLine = Component.empty();
	private static int oneLineWidth;
	private static String numbers = "";
	private static int numbersWidth;
	/** The idle clock, and the seconds it was built with, so a config change rebuilds it. */
	private static CollapseClock clock;
	private static int clockSeconds = -1;
	private static Component crewLine;
	private static int crewTotal;
	private static int crewAlive;

	private SkyblockHud() {}

	public static void register() {
		// Drawn after the boss bar, and under InfoHud's ID, so the shared readouts and this panel
		// form one element.
		HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR, InfoHud.ID, SkyblockHud::extract);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Samples every tenth game tick; with no level there is no player list to count.
			if (client.level == null || client.level.getGameTime() % 10 != 0) return;
			sampleCrew(client);
		});
	}

	public static void onTracker(TrackerPayload payload) {
		// Any change to the goal, its title or its progress wakes the panel.
		if (!payload.advancement().equals(tracker.advancement()) || !payload.title().equals(tracker.title())
				|| payload.have() != tracker.have() || payload.need() != tracker.need() || payload.goalStep() != tracker.goalStep()) {
			// The timestamp is what keeps the panel from folding until it idles again.
			clock().changed(now());
		}
		tracker = payload;
	}

	/** Wakes the panel without a tracker change. */
	public static void touch() {
		clock().touch(now());
	}

	private static long now() {
		// Milliseconds from a monotonic clock, so a wall-clock change does not fold or wake the
		// panel.
		return System.nanoTime() / 1_000_000;
	}

	private static CollapseClock clock() {
		int seconds = ClientConfig.get().trackerCollapseSeconds;
		// A changed collapse setting replaces the clock; the new one counts as just changed, so
		// the panel opens in full.
		if (clock == null || seconds != clockSeconds) {
			clock = new CollapseClock(seconds);
			clockSeconds = seconds;
			clock.changed(now());
		}
		return clock;
	}

	/** The last tracker payload received. */
	public static TrackerPayload tracker() {
		return tracker;
	}

	public static void reset() {
		tracker = TrackerPayload.NONE;
		// A null laidOut forces a layout at the next draw.
		laidOut = null;
		clock = null;
		crewLine = null;
	}

	private static void layout(Font font) {
		List<FormattedCharSequence> split = new ArrayList<>();
		if (!tracker.advancement().isEmpty()) {
			split.addAll(font.split(Component.translatable("hud.ultimateskyblock.next_challenge", tracker.title()).withStyle(ChatFormatting.GOLD), wrapWidth()));
		}
		int headerLines = split.size();
		split.addAll(font.split(tracker.objective(), wrapWidth()));
		// Rows below titleLines are objective text and draw in the dimmer colour.
		titleLines = headerLines;
		int width = 0;
		for (FormattedCharSequence line : split) width = Math.max(width, HudText.width(font, line));
		lines = split;
		linesWidth = width;
		// With no need count the folded line is the title alone, without "have/need".
		oneLine = tracker.need() > 0 ? Component.translatable("hud.ultimateskyblock.tracker_line", tracker.title(), tracker.have(), tracker.need()) : tracker.title();
		oneLineWidth = HudText.width(font, oneLine);
		numbers = tracker.have() + "/" + tracker.need();
		numbersWidth = HudText.width(font, numbers);
		laidOut = tracker;
		// Record what the measurements depend on, so a font, language or scale change lays the panel out again.
		laidOutFont = font;
		laidOutLanguage = Language.getInstance();
		laidOutScale = HudText.scale();
	}

	/** Wrap width in unscaled font pixels, so text drawn at the HUD scale fills TRACKER_WIDTH. */
	private static int wrapWidth() {
		return Math.round(TRACKER_WIDTH / HudText.scale());
	}

	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		int y = InfoHud.extract(graphics, delta);
		Minecraft minecraft = Minecraft.getInstance();
		if (!InfoHud.visible(minecraft)) return;
		y = tracker(graphics, minecraft, y);
		// The crew line is hidden with the HUD switched off.
		if (!ClientConfig.get().hudOff()) crewLine(graphics, minecraft, y);
	}

	/**
	 * Counts the players, and those not spectating, from the player list already on the client.
	 * Called every ten game ticks.
	 */
	public static void sampleCrew(Minecraft minecraft) {
		if (minecraft.getConnection() == null || !ClientSession.crewMarksEnabled()) {
			crewLine = null;
			return;
		}
		int total = 0;
		int alive = 0;
		for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
			total++;
			if (info.getGameMode() != GameType.SPECTATOR) alive++;
		}
		// The line depends only on the counts, so it is rebuilt only when they change.
		if (total != crewTotal || alive != crewAlive || crewLine == null) {
			crewTotal = total;
			crewAlive = alive;
			// When CrewLine gives nothing for these counts, the line is hidden.
			crewLine = CrewLine.alive(total, alive).isPresent()
					? Component.translatable("crew.ultimateskyblock.alive", alive, total) : null;
		}
	}

	public static Component crewLineText() {
		return crewLine;
	}

	private static void crewLine(GuiGraphicsExtractor graphics, Minecraft minecraft, int y) {
		Component line = crewLine;
		if (line == null) return;
		var font = minecraft.font;
		int width = HudText.width(font, line) + 6;
		// A 2-pixel margin from whichever corner is set.
		int x = ClientConfig.get().rightCorner() ? graphics.guiWidth() - width - 2 : 2;
		// A part of the group, so its top meets the tracker's bottom and its colour is the group's.
		graphics.fill(x, y, x + width, y + HudText.line(10) + 6 - 2, InfoHud.backing(minecraft));
		HudText.text(graphics, font, line, x + 3, y + 3, OBJECTIVE);
	}

	private static int tracker(GuiGraphicsExtractor graphics, Minecraft minecraft, int top) {
		String mode = ClientConfig.get().trackerMode;
		if ("off".equals(mode)) return top;
		// With neither a goal nor an objective there is nothing to draw, and the next element
		// starts where this one would have.
		if (tracker.advancement().isEmpty() && tracker.objective().getString().isEmpty()) return top;
		var font = minecraft.font;
		int y = top;
		int x = 0;
		// One backing colour under the whole group.
		int backing = InfoHud.backing(minecraft);

		// A font, language or scale change invalidates the last layout even with an unchanged payload.
		if (laidOut != tracker || laidOutFont != font || laidOutLanguage != Language.getInstance()
				|| laidOutScale != HudText.scale()) layout(font);
		boolean almostDone = InfoLines.almostDone(tracker.have(), tracker.need());
		// Rows that fit below the panel's top, less one for the progress bar when there is one.
		int barRows = tracker.need() > 0 ? 1 : 0;
		int pitch = HudText.line(10);
		// Space from the top down to 40 pixels above the screen bottom, less padding, in rows. For
		// example a screen 240 high, top 20, pitch 10: (240-40-20-4)/10 = 17, less 1 bar row = 16.
		int detailRoom = (graphics.guiHeight() - 40 - y - 6 + 2) / pitch - barRows;
		// Folds to one line when the idle clock says so (unless pinned to "always"), or when fewer than two detail rows fit.
		boolean folded = !"always".equals(mode) && clock().collapsed(now(), almostDone)
				|| detailRoom < Math.min(2, lines.size());
		if (!folded) {
			// With a bar the panel is at least 100 scaled pixels wide, so the bar has length.
			int width = Math.max(linesWidth, barRows > 0 ? HudText.line(100) : 0);
			int shown = Math.min(lines.size(), detailRoom);
			int boxWidth = width + 6;
			int boxHeight = shown * pitch + barRows * pitch + 6 - 2;
			x = ClientConfig.get().rightCorner() ? graphics.guiWidth() - boxWidth - 2 : 2;
			graphics.fill(x, y, x + boxWidth, y + boxHeight, backing);
			int lineY = y + 3;
			for (int i = 0; i < shown; i++) {
				// The last printed line carries the wrap continuation when rows ran out under it.
				FormattedCharSequence line = (i == shown - 1 && shown < lines.size())
						? TextFit.tailOfDrawn(font, lines, i, wrapWidth())
						: lines.get(i);
				HudText.text(graphics, font, line, x + 3, lineY, i < titleLines ? 0xFFE0E0E0 : OBJECTIVE);
				lineY += pitch;
			}
			if (barRows > 0) {
				// The bar takes the panel's width less the counts beside it.
				int barWidth = width - numbersWidth - 4;
				// Capped at a full bar when have exceeds need; need is above zero here since
				// barRows is 1.
				int filled = (int) (barWidth * Math.min(1.0, tracker.have() / (double) tracker.need()));
				graphics.fill(x + 3, lineY + 2, x + 3 + barWidth, lineY + 6, BAR_EMPTY);
				graphics.fill(x + 3, lineY + 2, x + 3 + filled, lineY + 6, BAR);
				HudText.text(graphics, font, numbers, x + 3 + barWidth + 4, lineY, 0xFFE0E0E0);
			}
			y += boxHeight + 2;
		} else {
			// Folded: the title and counts on one line, cut to the screen width.
			Component current = oneLine;
			int textWidth = oneLineWidth;
			// Four pixels of screen margin and six of padding, so the box fits the screen.
			int width = Math.min(textWidth, graphics.guiWidth() - 4 - 6);
			int boxWidth = width + 6;
			x = ClientConfig.get().rightCorner() ? graphics.guiWidth() - boxWidth - 2 : 2;
			graphics.fill(x, y, x + boxWidth, y + pitch + 6 - 2, backing);
			HudText.text(graphics, font,
					width < textWidth ? TextFit.line(font, current, (int) (width / HudText.scale())) : current.getVisualOrderText(),
					x + 3, y + 3, -2039584);
			// Advances past the row and its padding, leaving the next element its own top.
			y += pitch + 6;
		}
		return y;
	}
}
