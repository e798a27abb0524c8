package no.garnera.ultimateskyblock.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.ledger.LedgerClient;
import no.garnera.ultimateskyblock.client.ledger.LedgerSprites;
import no.garnera.ultimateskyblock.ui.InfoLines;
import no.garnera.ultimateskyblock.ui.UiPalette;

/**
 * A compact corner info block: position, facing, biome and day, plus a
 * prompt row for waiting ledger drafts. Shown only in Skyblock.
 */
public final class InfoHud {

	public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "info_hud");

	/** Inner padding around the lines, px at unit scale. */
	static final int PAD = 3;
	/** Line pitch, px at unit scale. */
	static final int LINE = 10;
	/** Line colour. */
	static final int TEXT = 0xFFE0E0E0;
	/** Minimum box width, px at unit scale. */
	static final int MIN_WIDTH = 136;

	private InfoHud() {
	}

	/** In Skyblock, in a world, with the HUD and no debug overlay showing. */
	static boolean visible(Minecraft client) {
		return ClientSession.skyblock()
				&& client.player != null
				&& client.level != null
				&& !client.gui.hud.isHidden()
				&& !client.debugEntries.isOverlayVisible();
	}

	public static int extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft client = Minecraft.getInstance();
		int top = top(client);
		// The top is still returned when hidden, so elements placed below still get a position.
		if (!visible(client) || ClientConfig.get().hudOff()) return top;

		return block(graphics, client.font, lines(client, client.player),
				top, MIN_WIDTH, LedgerClient.waiting());
	}

	/**
	 * The block's top edge. In the right corner it moves below the status
	 * effect icons: one row when only beneficial effects show, two when a
	 * harmful one does, and 15px more in demo mode.
	 */
	public static int top(Minecraft client) {
		if (!ClientConfig.get().rightCorner() || client.player == null) return 2;
		boolean beneficial = false;
		boolean harmful = false;
		for (var effect : client.player.getActiveEffects()) {
			if (!effect.showIcon()) continue;
			if (effect.getEffect().value().isBeneficial()) beneficial = true;
			else harmful = true;
		}
		int demo = client.isDemo() ? 15 : 0;
		// E.g. a harmful effect in demo mode puts the box at 15 + 53 = 68; effects with hidden
		// icons don't count.
		return harmful ? demo + 53 : beneficial ? demo + 27 : 2;
	}

	/** The info lines to show, as chosen by {@link InfoLines#which}. */
	static List<Component> lines(Minecraft client, LocalPlayer player) {
		List<Component> lines = new ArrayList<>();
		ClientConfig cfg = ClientConfig.get();
		for (InfoLines.Line line : InfoLines.which(cfg.hudFull() || cfg.showCoordinates,
				client.showOnlyReducedInfo())) {
			switch (line) {
				case POSITION -> {
					BlockPos pos = player.blockPosition();
					lines.add(Component.translatable("hud.ultimateskyblock.position",
							pos.getX(), pos.getY(), pos.getZ()));
				}
				case FACING -> {
					Direction facing = player.getDirection();
					final Direction dir = facing;
					lines.add(Component.translatable("hud.ultimateskyblock.facing",
							Component.translatable(
									"hud.ultimateskyblock.direction." + dir.getName()),
							axis(facing)));
				}
				case BIOME -> client.level.getBiome(player.blockPosition()).unwrapKey()
						.ifPresent(key -> lines.add(Component.translatable(
								"hud.ultimateskyblock.biome",
								Component.translatable(key.identifier().toLanguageKey("biome")))));
				case DAY -> {
					long time = client.level.getOverworldClockTime();
					// Days count from 1, so ticks 0 to 23999 are day 1.
					long day = time / 24000L + 1L;
					if (player.getInventory().contains(stack -> stack.is(Items.CLOCK))) {
						// Time 0 is 06:00; 1000 ticks per hour, the remainder
						// scaled to 60 minutes.
						long ofDay = (time + 6000L) % 24000L;
						lines.add(Component.translatable("hud.ultimateskyblock.day_time", day,
								String.format(java.util.Locale.ROOT, "%02d:%02d",
										ofDay / 1000L, (ofDay % 1000L) * 60L / 1000L)));
					} else {
						lines.add(Component.translatable("hud.ultimateskyblock.day", day));
					}
				}
			}
		}
		return lines;
	}

	/** The box backing: black at the player's text-background opacity. */
	static int backing(Minecraft client) {
		int alpha = UiPalette.backingAlpha(client.options.textBackgroundOpacity().get());
		// Opacity goes in the top byte of ARGB with RGB zero, giving translucent black.
		return alpha << 24;
	}

	static int block(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int y, int minWidth) {
		return block(graphics, font, lines, y, minWidth, 0);
	}

	/**
	 * Draws the lines in a box at {@code y} and returns the y below it; an
	 * empty list draws nothing and returns {@code y}.
	 *
	 * @param waiting waiting drafts for the prompt row; 0 hides the row.
	 */
	static int block(GuiGraphicsExtractor graphics, Font font, List<Component> lines,
			int y, int minWidth, int waiting) {
		if (lines.isEmpty()) return y;
		int width = no.garnera.ultimateskyblock.client.ui.HudText.line(minWidth);
		for (Component line : lines) {
			width = Math.max(width, no.garnera.ultimateskyblock.client.ui.HudText.width(font, line));
		}
		// The prompt row: a dot, the waiting count and a keycap with the
		// notes key, drawn at HUD scale.
		Component pip = Component.translatable("screen.ultimateskyblock.ledger.waiting.pip", waiting);
		Component key = Component.keybind("key.ultimateskyblock.notes");
		// Keycap is at least 9px, else the key name's width plus 5.
		int keyTile = Math.max(9, font.width(key) + 5);
		if (waiting > 0) {
			// Prompt width unscaled: 7px dot column, the pip text, a 4px gap and the keycap;
			// scaled below to compare with HUD widths.
			int promptNatural = 7 + font.width(pip) + 4 + keyTile;
			width = Math.max(width, Math.round(promptNatural * no.garnera.ultimateskyblock.client.ui.HudText.scale()));
		}
		int pitch = no.garnera.ultimateskyblock.client.ui.HudText.line(LINE);
		int rows = lines.size() + (waiting > 0 ? 1 : 0);
		int boxWidth = width + PAD * 2;
		// Minus 2 trims the spare space under the last line's text.
		int boxHeight = rows * pitch + PAD * 2 - 2;
		int x = ClientConfig.get().rightCorner() ? graphics.guiWidth() - boxWidth - 2 : 2;
		graphics.fill(x, y, x + boxWidth, y + boxHeight, backing(Minecraft.getInstance()));

		int lineY = y + PAD;
		for (Component line : lines) {
			no.garnera.ultimateskyblock.client.ui.HudText.text(graphics, font, line, x + PAD, lineY, TEXT);
			lineY += pitch;
		}
		if (waiting > 0) {
			int px = x + PAD;
			graphics.pose().pushMatrix();
			// The prompt row is drawn in unscaled coordinates inside this transform, so the
			// offsets here must match promptNatural.
			graphics.pose().translate(px, lineY);
			graphics.pose().scale(no.garnera.ultimateskyblock.client.ui.HudText.scale(), no.garnera.ultimateskyblock.client.ui.HudText.scale());
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_DOT, 1, 2, 4, 4);
			graphics.text(font, pip, 7, 0, 0xFFEBCB6A, true);
			int capX = 7 + font.width(pip) + 4;
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.KEYCAP, capX, -2, keyTile, 11);
			graphics.text(font, key, capX + 3, 0, 0xFF2A1C15, false);
			graphics.pose().popMatrix();
		}
		// The 2px after the box is the gap to whatever is placed next.
		return y + boxHeight + 2;
	}

	/** Axis and sign for a horizontal facing; empty otherwise. */
	private static String axis(Direction facing) {
		return switch (facing) {
			case NORTH -> "-Z";
			case SOUTH -> "+Z";
			case WEST -> "-X";
			case EAST -> "+X";
			default -> "";
		};
	}
}
