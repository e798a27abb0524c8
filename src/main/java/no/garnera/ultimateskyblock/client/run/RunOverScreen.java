/*
 * Shows the end-of-run summary built from a server payload and lets the player start the next run,
 * stay or spectate, or leave. The constructor turns the payload's stats into translated lines
 * once, and init wraps them to the frame width, sizes and centres the frame, and places either the
 * footer row or a yes/no pair, depending on whether a question is pending. ask and cancel set or
 * clear that question and call rebuildWidgets, so init lays the footer out again. The frame fields
 * written by init are read by textBoxes and by both drawing methods, which all derive the rule's
 * position the same way.
 */
package no.garnera.ultimateskyblock.client.run;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ledger.LedgerButton;
import no.garnera.ultimateskyblock.client.ledger.LedgerSounds;
import no.garnera.ultimateskyblock.client.ledger.LedgerSprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.RunOverPayload;
import no.garnera.ultimateskyblock.run.RunStats;
import no.garnera.ultimateskyblock.ui.page.LedgerMotion;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/// The end-of-run screen: reads the finished run's stats and offers the next run,
/// staying on, or leaving. "Next run" asks for confirmation, then sends
/// `skyblock restart confirm <token>` to the server.
public class RunOverScreen extends Screen implements TextBoxes {
    /**
     * Widest the frame gets; init clamps it to the screen width minus 8.
     */
    private static final int FRAME_W = 385;
    /**
     * Height of the footer band below the rule, used in layout, text boxes and both drawing
     * passes.
     */
    private static final int FOOTER = 24;
    // Line height of the stats list.
    private static final int LINE = 11;

    /// A pending yes/no question, with the time it was asked for the strip's slide-in.
    private record Ask(Component words, Runnable yes, long at) {}

    private final RunOverPayload payload;
    private final List<Component> lines = new ArrayList<>();
    /**
     * The stats lines after wrapping, rebuilt on every init because the wrap width follows frameW.
     */
    private List<FormattedCharSequence> shown = List.of();
    /**
     * Widgets from the latest init; textBoxes, the question strip's text room and spectate's
     * disabling all read this list.
     */
    private final List<LedgerButton> buttons = new ArrayList<>();
    /**
     * Set by spectate after asking a dead player to respawn; tick closes the screen once it sees
     * the player alive.
     */
    private boolean respawning;
    /**
     * When non-null, init builds a confirm/cancel pair instead of the footer row, and the drawing
     * pass adds the question strip.
     */
    private @Nullable Ask asking;
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;

    public RunOverScreen(RunOverPayload payload) {
        super(Component.translatable(payload.stats().victory()
                ? "title.ultimateskyblock.victory" : "title.ultimateskyblock.run_over"));
        this.payload = payload;
        RunStats stats = payload.stats();
        // Measured lines get a "best" marker when the payload lists them as records.
        lines.add(Component.translatable("screen.ultimateskyblock.run_over.reason." + stats.endReason())
                .withStyle(ChatFormatting.GRAY));
        lines.add(line(stats.victory() ? "screen.ultimateskyblock.run_over.days_victory"
                : "screen.ultimateskyblock.run_over.days", RunStats.Measure.DAYS,
                stats.run(), stats.days()));
        lines.add(line("screen.ultimateskyblock.run_over.tier", RunStats.Measure.TIER,
                Component.translatable("tier.ultimateskyblock." + Math.max(1, stats.tier()))));
        lines.add(line("screen.ultimateskyblock.run_over.challenges", RunStats.Measure.CHALLENGES,
                stats.challenges()));
        lines.add(line("screen.ultimateskyblock.run_over.codex", RunStats.Measure.CODEX, stats.codex()));
        // The heat line appears only after some heat or a clear; its key prefers legend, then
        // cleared, otherwise fell, so heat 3 without a clear reads as fell.
        if (stats.glory().heat() > 0 || stats.glory().cleared()) {
            lines.add(line("screen.ultimateskyblock.run_over.heat." + (stats.glory().legend() ? "legend"
                            : stats.glory().cleared() ? "cleared" : "fell"),
                    RunStats.Measure.HEAT, stats.glory().heat()));
        }
        lines.add(Component.translatable("screen.ultimateskyblock.run_over.deaths",
                stats.deaths(), stats.revives(), RunStats.playTime(stats.playTicks())));
        // Legacy stars as filled and empty glyphs, out of four, in gold.
        int stars = stats.legacyStars();
        lines.add(Component.translatable("screen.ultimateskyblock.run_over.legacy",
                        "★".repeat(stars) + "☆".repeat(4 - stars), stats.legacyPoints())
                .withStyle(ChatFormatting.GOLD));
        // An empty token means this client cannot start the next run, so a note says the host
        // does, and init leaves out the next-run button.
        if (payload.token().isEmpty()) {
            lines.add(Component.translatable("screen.ultimateskyblock.run_over.host_starts")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /// The payload this screen shows.
    public RunOverPayload payload() {
        return payload;
    }

    /// Whether a yes/no confirmation is showing.
    public boolean confirming() {
        return asking != null;
    }

    /// Appends the gilded "best" word when the payload lists the measure among its records.
    private MutableComponent line(String key, RunStats.Measure measure, Object... args) {
        MutableComponent line = Component.translatable(key, args);
        // Bests hold measure keys as strings, so the measure's key is what is matched.
        if (payload.bests().contains(measure.key())) {
            line.append(" ").append(Component.translatable("screen.ultimateskyblock.run_over.best")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        return line;
    }

    @Override
    protected void init() {
        this.minecraft.gui.hud.clearTitles();
        // init runs again on resize and on rebuildWidgets, so the list is reset to hold only this
        // pass's widgets.
        this.buttons.clear();
        this.frameW = Math.min(FRAME_W, this.width - 8);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // The wrap width of frameW - 24 matches the width later given to tailOfDrawn, so the
            // tail is cut on the same lines.
            wrapped.addAll(this.font.split(line, frameW - 24));
        }
        this.shown = wrapped;
        // Two 28-pixel header blocks, one LINE per wrapped line, 8 padding, the footer and a
        // 9-pixel bottom border; 8 wrapped lines give 56 + 88 + 8 + 24 + 9 = 185, capped at the
        // screen height minus 8.
        this.frameH = Math.min(this.height - 8, 28 + 28 + shown.size() * LINE + 8 + FOOTER + 9);
        this.frameX = (this.width - frameW) / 2;
        this.frameY = (this.height - this.frameH) / 2;
        // The rule's y; textBoxes and both drawing methods repeat this formula, so they must
        // change together.
        int footerY = this.frameY + this.frameH - 9 - FOOTER;
        int right = this.frameX + frameW - 11;

        if (asking != null) { // a yes/no pair replaces the footer buttons
            Component yes = Component.translatable("screen.ultimateskyblock.ledger.confirm");
            Component noLabel = Component.translatable("screen.ultimateskyblock.ledger.cancel");
            // Each button is its label width plus 16 pixels of padding, but never narrower than 48
            // for cancel or 56 for confirm.
            int noW = Math.max(48, this.font.width(noLabel) + 16);
            int yesW = Math.max(56, this.font.width(yes) + 16);
            // Copied to a local so the lambda still reaches the question's action after asking has
            // been cleared.
            Ask ask = asking;
            LedgerButton confirm = LedgerButton.plaque(right - noW - 4 - yesW, footerY + 3, yesW, 20,
                    yes, PageButton.Look.PRIMARY, () -> {
                        // Cleared before the action runs, so the screen no longer reports a
                        // pending confirmation.
                        asking = null;
                        LedgerSounds.play(LedgerSounds.Ui.CONFIRM);
                        ask.yes().run();
                    });
            buttons.add(addRenderableWidget(confirm));
            buttons.add(addRenderableWidget(LedgerButton.plaque(right - noW, footerY + 3, noW, 20, noLabel,
                    PageButton.Look.NORMAL, this::cancel)));
            setFocused(confirm); // the confirm button takes focus
            return;
        }

        List<LedgerButton> row = new ArrayList<>();
        if (!payload.token().isEmpty()) {
            // The finished run's number plus one, shown both on the button and in its question.
            int next = payload.stats().run() + 1;
            row.add(plaque(Component.translatable("screen.ultimateskyblock.run_over.next", next),
                    PageButton.Look.PRIMARY, () -> ask(Component.empty()
                            .append(Component.translatable("screen.ultimateskyblock.run_over.next_title", next))
                            .append(" ").append(Component.translatable("screen.ultimateskyblock.run_over.next_body")),
                            () -> {
                                // Without a connection nothing is sent.
                                if (minecraft.getConnection() != null) {
                                    // Sent as an unattended command rather than typed chat.
                                    minecraft.getConnection().sendUnattendedCommand(
                                            "skyblock restart confirm " + payload.token(), null);
                                }
                            })));
        }
        row.add(plaque(Component.translatable(payload.stats().victory()
                ? "screen.ultimateskyblock.run_over.stay" : "screen.ultimateskyblock.run_over.spectate"),
                PageButton.Look.NORMAL, this::spectate));
        row.add(plaque(Component.translatable("screen.ultimateskyblock.run_over.leave"),
                PageButton.Look.NORMAL, () -> ask(Component.empty()
                        .append(Component.translatable("screen.ultimateskyblock.run_over.leave_title")).append(" ")
                        .append(Component.translatable("screen.ultimateskyblock.run_over.leave_body")),
                        () -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE))));

        // Buttons are placed right to left from the inner edge with 4-pixel gaps, so row order
        // reads left to right; widths 100, 60, 48 with right = 400 put them at 184, 288 and 352.
        int x = right;
        for (int i = row.size() - 1; i >= 0; i--) {
            LedgerButton b = row.get(i);
            x -= b.getWidth();
            b.setX(x);
            b.setY(footerY + 3);
            x -= 4;
            buttons.add(addRenderableWidget(b));
        }
    }

    private LedgerButton plaque(Component label, PageButton.Look look, Runnable action) {
        // The width is the label width plus 16, kept between 48 and 160 pixels; the position is
        // set later by init.
        return LedgerButton.plaque(0, 0, Math.max(48, Math.min(160, this.font.width(label) + 16)), 20,
                label, look, action);
    }

    private void ask(Component words, Runnable yes) {
        // The timestamp drives the strip's slide-in in extractRenderState.
        asking = new Ask(words, yes, Util.getMillis());
        // Rebuilding reruns init, which now sees asking and swaps in the yes/no pair.
        rebuildWidgets();
        // Narration is refreshed so the question words, which getNarrationMessage appends, are
        // read out.
        triggerImmediateNarration(false);
    }

    private void cancel() {
        asking = null;
        LedgerSounds.play(LedgerSounds.Ui.CANCEL);
        rebuildWidgets();
    }

    /// Closes the screen; a dead player respawns first, and the screen stays until
    /// [#tick()] sees them alive again.
    private void spectate() {
        // A dead player cannot simply close the screen, so a respawn is requested and tick
        // finishes the close.
        if (minecraft.player != null && minecraft.player.isDeadOrDying()) {
            minecraft.player.respawn();
            respawning = true;
            buttons.forEach(b -> b.active = false); // no double-fire while the respawn lands
        } else {
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Close once the respawned player is alive.
        if (respawning && minecraft.player != null && !minecraft.player.isDeadOrDying()) {
            respawning = false;
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // Escape withdraws a pending question first, otherwise it acts like spectating.
        if (asking != null) {
            cancel();
            return;
        }
        // With no question pending, Escape behaves like the stay or spectate button, including the
        // respawn of a dead player.
        spectate();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public Component getNarrationMessage() {
        List<Component> parts = new ArrayList<>();
        parts.add(title);
        parts.addAll(lines);
        if (asking != null) {
            parts.add(asking.words());
        }
        // Narrates the title, every unwrapped stats line, then any pending question.
        return CommonComponents.joinForNarration(parts.toArray(Component[]::new));
    }

    @Override
    public List<ScreenRectangle> textBoxes() {
        int footerY = frameY + frameH - 9 - FOOTER;
        List<ScreenRectangle> out = new ArrayList<>();
        // Regions holding text: the header, the stats area from below the header down to the rule,
        // the footer band, and each button.
        out.add(TextBoxes.box(frameX + 8, frameY + 8, frameW - 16, 18));
        out.add(TextBoxes.box(frameX + 9, frameY + 27, frameW - 18, footerY - (frameY + 27)));
        out.add(TextBoxes.box(frameX + 9, footerY + 2, frameW - 18, FOOTER));
        for (LedgerButton b : buttons) {
            out.add(TextBoxes.box(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
        }
        return out;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dimmed backdrop, then the frame, header and crest on top of it.
        graphics.fillGradient(0, 0, this.width, this.height, 0x7817142F, 0xBE17142F);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.FRAME,
                frameX, frameY, frameW, frameH);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.HEADER, frameX + 8, frameY + 8, frameW - 16, 18);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.CREST, frameX + 3, frameY - 3, 24, 24);
        graphics.item(new ItemStack(payload.stats().victory() ? Items.NETHER_STAR : Items.SKELETON_SKULL),
                frameX + 7, frameY + 1);
        int footerY = frameY + frameH - 9 - FOOTER;
        graphics.fill(frameX + 11, footerY, frameX + frameW - 11, footerY + 1, 0xFF8C6A2A);
        graphics.fill(frameX + 11, footerY + 1, frameX + frameW - 11, footerY + 2, 0xFF2A1C15);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int footerY = frameY + frameH - 9 - FOOTER;
        if (asking != null) {
            // dy is the strip's vertical offset for the time elapsed since the question was asked,
            // with the reduce-motion setting passed along.
            int dy = LedgerMotion.strip(Util.getMillis() - asking.at(), ClientConfig.get().reduceMotion);
            int left = frameX + 9;
            int right = frameX + frameW - 9;
            graphics.fill(left, footerY - 2 + dy, right, footerY + FOOTER, 0x5A1F24);
            graphics.fill(left, footerY - 2 + dy, right, footerY - 1 + dy, 0xFF8C6A2A);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_BANG, left + 5, footerY + 8 + dy, 5, 7);

            // Room runs from the text start (left + 14) to 6 pixels short of the leftmost button,
            // or of the strip's right edge when there are no buttons.
            int room = buttons.stream().mapToInt(LedgerButton::getX).min().orElse(right) - 6 - (left + 14);
            // The question is fitted to at most 2 lines, and never narrower than 40 pixels.
            List<FormattedCharSequence> words = TextFit.lines(this.font, asking.words(), Math.max(40, room), 2);
            // Two lines start near the rule with a 10-pixel step, while a single line sits at the
            // glyph's height.
            int y = words.size() > 1 ? footerY + 2 + dy : footerY + 8 + dy;
            for (FormattedCharSequence line : words) {
                graphics.text(this.font, line, left + 14, y, 0xFFE8DDBE, true);
                y += 10;
            }
        }

        // Widgets are drawn after the strip, so the buttons appear on top of its fill.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title starts right of the crest at 31 and is cut to the frame width minus 31 and a
        // 12-pixel margin.
        graphics.text(this.font, TextFit.line(this.font, this.title, frameW - 31 - 12),
                frameX + 31, frameY + 13, 0xFFEBCB6A, true);

        // Stats lines fill down to the rule; the last line that fits shows the tail of
        // whatever does not fit.
        int y = frameY + 9 + 21 + 4;
        int middle = frameX + frameW / 2;
        int last = footerY - 3;
        // A line is drawn only while its 8-pixel text height ends at or above last.
        for (int i = 0; i < shown.size() && y + 8 <= last; y += LINE, i++) {
            // When more lines remain but the next one would overrun, this line shows the tail of
            // what is cut; with last = 200 and y = 190, 198 fits but 209 does not.
            FormattedCharSequence line = i + 1 < shown.size() && y + LINE + 8 > last // last to show
                    ? TextFit.tailOfDrawn(this.font, shown, i, frameW - 24) : shown.get(i);
            graphics.centeredText(this.font, line, middle, y, 0xFFE8DDBE);
        }
    }
}
