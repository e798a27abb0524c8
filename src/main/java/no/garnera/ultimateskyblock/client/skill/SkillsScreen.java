/*
 * Draws and drives a four-tab menu whose Skills, Perks, Knowledge and Options pages share one
 * frame, one footer and one keyboard focus grid. Painting runs through extractBackground and then
 * extractRenderState, which sends the open tab to its own painter; the Perks painters also pass
 * along the single tooltip shown that frame. Mouse clicks hit-test the same rectangles the
 * painters draw. Keys walk a cached list of Cell rows that buildCells remakes whenever cellsCache
 * is cleared, which init, tick, clicks, tab changes, key handling and scrolling all do. Perk picks
 * and tier rechooses take two steps: a first click stores selected or armed, and a second
 * identical click sends a chat command. The static lastTab and lastPage carry the open tab and
 * skill page from one opening to the next.
 */
package no.garnera.ultimateskyblock.client.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientHints;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.UltimateSkyblockClient;
import no.garnera.ultimateskyblock.client.hud.SkyblockHud;
import no.garnera.ultimateskyblock.client.knowledge.KnowledgeView;
import no.garnera.ultimateskyblock.client.ledger.LedgerSprites;
import no.garnera.ultimateskyblock.client.oath.ClientOath;
import no.garnera.ultimateskyblock.client.options.OptionsView;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.network.OptionsPayload;
import no.garnera.ultimateskyblock.oath.HunterTier;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Knack;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkDeeds;
import no.garnera.ultimateskyblock.skill.PerkLayout;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.ui.FocusGrid;
import no.garnera.ultimateskyblock.ui.Pulse;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Four tabs: Skills, Perks, Knowledge and Options, driven by mouse or by
 *  keyboard focus. */
public class SkillsScreen extends Screen implements TextBoxes {
    private static final Identifier TAB = Identifier.withDefaultNamespace("widget/tab");
    private static final Identifier TAB_SELECTED =
            Identifier.withDefaultNamespace("widget/tab_selected");
    private static final Identifier TAB_HIGHLIGHTED =
            Identifier.withDefaultNamespace("widget/tab_highlighted");

    /**
     * The frame size in GUI pixels: left() and top() centre a W by H box, and the frame sprite is
     * drawn 3px larger on every side.
     */
    private static final int W = 300;
    private static final int H = 214;
    /** Height of the content area above the footer rule. */
    private static final int VIEW_H = 186;
    private static final int VIEW_W = 252;
    /**
     * tabX steps by TAB_W + 2, so the last of the four plates ends at 4 + 3 * 74 + 72 = 298, just
     * inside W = 300.
     */
    private static final int TAB_W = 72;
    private static final int TAB_H = 20;
    /** Height of one skill row on the Skills tab. */
    private static final int ROW = 31;
    /**
     * ARGB colours with full alpha; LOCKED has the same value as DIM, so locked text and dim text
     * look alike.
     */
    private static final int TEXT = 0xFFE8DDBE;
    private static final int DIM = 0xFFCDBE9B;
    private static final int GOLD = 0xFFEBCB6A;
    private static final int PICK = 0xFF9CFF3C;
    private static final int LOCKED = 0xFFCDBE9B;
    private static final int MASTERY = 0xFFFF80FF;

    /** Tint behind a hovered icon or level plate. */
    private static final int CHIP_HOVER = 0x40FFFFFF;

    // Perks tab layout.
    private static final int ICONS_W = 28;
    private static final int ICON_STEP = 24;
    private static final int LEVEL_W = 26;
    private static final int CHIP_W = 74;
    private static final int CHIP_H = 24;
    private static final int CHIP_GAP = 3;
    /**
     * Three chips and two gaps, 3 * 74 + 2 * 3 = 228px: the width that PerkLayout.span shares out
     * among a tier's chips.
     */
    private static final int ROW_W = 3 * CHIP_W + 2 * CHIP_GAP;
    /** Row tops of the three lower perk tiers, from the frame's top; the oath
     *  tier sits at OATH_Y. */
    private static final int[] TIER_Y = {30, 56, 82};
    /**
     * From the frame's top, the tier rows end at 82 + 24 = 106, the capstone bar (CHIP_H - 7 tall)
     * spans 109 to 126, the oath row spans 129 to 153, and the knack line and its hint start at
     * FOOTER_Y.
     */
    private static final int CAPSTONE_Y = 109;
    private static final int OATH_Y = 129;
    private static final int FOOTER_Y = 155;
    /** Footer rows, measured from the frame's top. */
    private static final int KEYS_LINE = 191;  // key guide
    private static final int HINT_LINE = 201;  // the hint line
    /**
     * The footer rule is two 1px lines at RULE and RULE + 1, and the footer text box starts at
     * RULE + 2; VIEW_H = 186 ends just above it.
     */
    private static final int RULE = 187;
    /** How far sideways, in blocks, the oathstone search reaches. */
    private static final int STONE_REACH = 6;
    /**
     * The first skill row's text line, from the frame's top; each row's plate and hit area begin
     * 3px above it.
     */
    private static final int SKILLS_Y = 23;

    /**
     * Static, so it outlives the screen: the constructor falls back to it when no skill owes a
     * pick, and openSkill and turnTo update it.
     */
    private static @Nullable Skill lastPage;

    /**
     * The ordinal sets each plate's x through tabX and is the column of the tab's cell in focus
     * row 0, so the constant order is also the plate order.
     */
    private enum Tab {
        SKILLS("screen.ultimateskyblock.skills.tab_skills"),
        PERKS("screen.ultimateskyblock.skills.tab_perks"),
        KNOWLEDGE("screen.ultimateskyblock.skills.tab_knowledge"),
        OPTIONS("screen.ultimateskyblock.skills.tab_options");

        /**
         * The translation key drawn on the plate and used in the tab's narration.
         */
        private final String key;

        Tab(final String key) {
            this.key = key;
        }
    }

    /** The tab the screen reopens on. */
    private static Tab lastTab = Tab.SKILLS;
    /**
     * The constructor copies lastTab into this field; showTab and openSkill then keep the two in
     * step.
     */
    private Tab tab = Tab.SKILLS;
    private boolean knowledgeTold;   // the server has been told the Knowledge tab was opened
    /** Survives resizes; a reopen starts fresh. */
    private final KnowledgeView knowledge = new KnowledgeView();
    /**
     * The skill shown on the Perks tab; every Perks painter and hit test reads its rows from this
     * page.
     */
    private Skill page;
    /** The chip clicked once, awaiting a second click to commit. */
    private @Nullable Perk selected;
    /** The tier whose rechoose you clicked, awaiting the same confirming click. */
    private Perk.@Nullable Tier armed;
    /** Whether an oathstone is within reach; rechecked at most every half second. */
    private boolean nearStone;
    /**
     * Starting at half of Long.MIN_VALUE keeps now - stoneCheckedAt positive, so the first
     * checkStone call scans at once; starting at Long.MIN_VALUE itself would overflow that
     * subtraction into a negative number, and the check would be skipped.
     */
    private long stoneCheckedAt = Long.MIN_VALUE / 2;
    /**
     * Kept as plain ints because a FocusGrid is built afresh from the cell rows on every call to
     * grid(), which then restores this row and column.
     */
    private int focusRow;            // focus survives redraws
    private int focusCol;
    /**
     * Set true by every key that moves or acts, and set false by any mouse click.
     */
    private boolean focusShown;      // no ring until the keyboard is used
    /**
     * The text of the cell spoken last, which narrated() hands out.
     */
    private Component narrated = Component.empty();
    /**
     * Null means stale; focusCells rebuilds it on the next call. Cells hold absolute screen
     * coordinates, so anything that moves the layout or changes state clears it.
     */
    private @Nullable List<List<Cell>> cellsCache;
    /**
     * Filled only by buildCells on the Options tab; the mouse handler and the Options painter
     * index into it, so options() calls focusCells first.
     */
    private List<OptionsView.Item> optionItems = List.of();

    /** One focusable rectangle for keyboard navigation; tip gives its tooltip,
     *  alt its secondary action. */
    public record Cell(Component narration, int x, int y, int w, int h,
            @Nullable Runnable action, @Nullable Supplier<List<Component>> tip, @Nullable Runnable alt) {
        /**
         * The seven-argument form leaves alt null, so Shift+Enter or the notes key on such a cell
         * does not run an alternate action.
         */
        public Cell(final Component narration, final int x, final int y, final int w, final int h,
                final @Nullable Runnable action, final @Nullable Supplier<List<Component>> tip) {
            this(narration, x, y, w, h, action, tip, null);
        }
    }

    /**
     * Screen runs init on first show and again on every resize; cached cells hold coordinates from
     * the old width and height, so they are dropped here.
     */
    @Override
    protected void init() {
        super.init();
        cellsCache = null;
        // Opened straight onto Knowledge: tell the server once.
        if (tab == Tab.KNOWLEDGE && !knowledgeTold) {
            // A screen that opens straight onto Knowledge, through lastTab or through
            // openKnowledge before layout, never passes through showTab, so the notice is sent
            // here; knowledgeTold keeps a resize from sending it again.
            knowledgeOpened();
        }
    }

    /**
     * Cells are rebuilt at least once per tick, so pending picks, levels and toggles shown in
     * narration stay current even with no input.
     */
    @Override
    public void tick() {
        super.tick();
        cellsCache = null;   // state may have changed since the last tick
    }

    public SkillsScreen() {
        super(Component.translatable("screen.ultimateskyblock.skills"));
        SkyblockHud.touch();
        // The first skill in declaration order with picks owed wins; if only the second and fourth
        // skills owe picks, the page opens on the second. With none owed, the last page viewed is
        // used, then MINING.
        Skill due = null;
        for (Skill skill : Skill.values()) {
            if (due == null && ClientSkills.pending(skill) > 0) {
                due = skill;
            }
        }
        page = due != null ? due : lastPage != null ? lastPage : Skill.MINING;
        tab = lastTab;
        // focusRow keeps its default 0, the tab row, and the column equal to the ordinal puts
        // focus on the open tab's own plate.
        focusCol = lastTab.ordinal();
    }

    /** The next open of the menu starts on Skills. */
    public static void forgetLastTab() {
        lastTab = Tab.SKILLS;
    }

    /** The open tab's name. */
    public String tabName() {
        return tab.name();
    }

    /** Opens on the Perks tab when a pick is waiting. */
    public static SkillsScreen forKey() {
        // Only this instance's tab is set to PERKS; lastTab and focusCol keep what the constructor
        // gave them.
        SkillsScreen screen = new SkillsScreen();
        for (Skill skill : Skill.values()) {
            if (ClientSkills.pending(skill) > 0) {
                screen.tab = Tab.PERKS;
                break;
            }
        }
        return screen;
    }

    /** Centre of the first perk chip narrated as available or selected, or null
     *  if there is none. */
    public int @Nullable [] firstOpenChip() {
        if (tab != Tab.PERKS) {
            return null;
        }
        // The match is on the translated state words that chipWords puts into each chip's
        // narration. Cells with no action, such as the capstone and knack rows, are passed over.
        final String available = Component.translatable("accessibility.ultimateskyblock.state.available").getString();
        final String selected = Component.translatable("accessibility.ultimateskyblock.state.selected").getString();
        for (final List<Cell> row : focusCells()) {
            for (final Cell cell : row) {
                if (cell.action() != null
                        && (cell.narration().getString().contains(available)
                                || cell.narration().getString().contains(selected))) {
                    // The centre of the cell: a chip at x 100 that is 74 wide gives 100 + 37 =
                    // 137.
                    return new int[]{cell.x() + cell.w() / 2, cell.y() + cell.h() / 2};
                }
            }
        }
        return null;
    }

    /**
     * Integer centring: a width of 500 gives (500 - 300) / 2 = 100.
     */
    private int left() {
        return (width - W) / 2;
    }

    /** Sits low enough to clear the tab plates (which hang 20px above it). */
    private int top() {
        // For a height of 240 this gives (240 - 214) / 2 + 10 = 23. For a height of 200 it gives
        // -14 / 2 + 10 = 3, which is clamped to 22 so the plates stay on screen.
        return Math.max(22, (height - H) / 2 + 10);
    }

    /**
     * Ordinal 2 gives left() + 4 + 2 * 74 = left() + 152.
     */
    private int tabX(Tab t) {
        return left() + 4 + t.ordinal() * (TAB_W + 2);
    }

    /**
     * The Options grid and the Knowledge view are laid out from these anchors, both when painting
     * and when hit-testing.
     */
    private int gridLeft() { return OptionsView.gridLeft(left(), W); }
    private int gridTop() { return top() + 17; }
    private int viewLeft() { return left() + 24; }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The handlers are tried in order: right-click notes, tab plates, options, skill rows, the
     * Perks page, then Knowledge; the first that handles the click returns true. The tab plates
     * answer to any mouse button.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A click moves the eye itself, so the ring steps aside.
        focusShown = false;
        // A right click on a perk chip opens its notes.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && tab == Tab.PERKS && ClientSkills.active()) {
            // perkAt looks only at the current page's rows. openNotes returns false when there is
            // no player, and the click then falls through to the tab test.
            final Perk note = perkAt(event.x(), event.y());
            if (note != null && openNotes(note)) return true;
        }
        // The tabs above the frame.
        final int tabY = top() - TAB_H + 2;
        for (final Tab t : Tab.values()) {
            final int x = tabX(t);
            if (event.x() >= x && event.x() < x + TAB_W
                    && event.y() >= tabY && event.y() < tabY + TAB_H) {
                showTab(t);
                return true;
            }
        }
        // Options work whether or not skills are active.
        if (tab == Tab.OPTIONS && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // A negative result means no cell was hit. The action runs on the item list from the
            // last build, and click() then clears the cache so the next frame rebuilds the items
            // with their new values.
            final int hit = OptionsView.at(event.x(), event.y(), optionItems.size(), gridLeft(), gridTop());
            if (hit >= 0) {
                optionItems.get(hit).action().run();
                click();
                return true;
            }
        }
        // Skill rows and the Perks page take no clicks while skills are inactive, which matches
        // the notice painted in their place.
        if (tab == Tab.SKILLS && ClientSkills.active()) {
            final Skill row = skillAt(event.x(), event.y());
            if (row != null) {
                openSkill(row);
                return true;
            }
        }
        if (tab == Tab.PERKS && ClientSkills.active() && perksClicked(event.x(), event.y())) {
            return true;
        }

        // Knowledge gets the same geometry it was painted with, and takes only the left button.
        if (tab == Tab.KNOWLEDGE && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && knowledge.clicked(font, viewLeft(), top(), VIEW_H, event.x(), event.y())) {
            click();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Every caller has just changed state, so the cache is dropped here; the sound is skipped
     * while minecraft is still null.
     */
    private void click() {
        cellsCache = null;
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    /**
     * Clicking the tab that is already open does nothing, so a pending selection survives and no
     * sound plays. A real switch moves focus to the new plate and drops selected and armed, so a
     * half-made choice must be started again later.
     */
    private void showTab(Tab t) {
        if (t != tab) {
            tab = t;
            lastTab = t;
            focusTab(t);
            selected = null;
            armed = null;
            click();
            if (t == Tab.KNOWLEDGE) {
                knowledgeOpened();
            }
        }
    }

    /** Tells the server the Knowledge tab was opened. */
    private void knowledgeOpened() {
        knowledgeTold = true;
        // The payload goes out only when the server has registered its type. Every switch to
        // Knowledge through showTab sends it again; knowledgeTold guards only the path in init.
        if (ClientPlayNetworking.canSend(OptionsPayload.TYPE)) {
            ClientPlayNetworking.send(new OptionsPayload(OptionsPayload.Action.KNOWLEDGE_OPENED));
        }
    }

    public void openSkills() {
        showTab(Tab.SKILLS);
    }

    /** Opens the Knowledge tab at the given section; before the first layout
     *  the tab is only set. */
    public void openKnowledge(final KnowledgeView.Section section) {
        knowledge.show(section);
        // Width is still 0 before the first layout. In that case only the tab is set, lastTab is
        // left alone, and init later sends the notice and builds the cells.
        if (width == 0) {
            tab = Tab.KNOWLEDGE;
        } else {
            showTab(Tab.KNOWLEDGE);
        }
        cellsCache = null;
    }

    public KnowledgeView knowledge() {
        return knowledge;
    }

    /**
     * Sends the command "skyblock notes" with the perk id. It returns true whenever a player
     * exists, whatever the server answers.
     */
    private boolean openNotes(final Perk perk) {
        if (minecraft == null || minecraft.player == null) return false;
        minecraft.player.connection.sendCommand("skyblock notes " + perk.id());
        return true;
    }

    /** Opens a skill's page on the Perks tab, dropping any pending choice. */
    private void openSkill(Skill skill) {
        // Unlike turnTo, this resets the choice even for the page already shown, and it switches
        // tab without going through showTab. Focus moves to the Perks plate.
        page = skill;
        lastPage = skill;
        selected = null;
        armed = null;
        tab = Tab.PERKS;
        lastTab = Tab.PERKS;
        focusTab(Tab.PERKS);
        click();
    }

    /**
     * Resets focus to the tab row, on the column of the given tab.
     */
    private void focusTab(Tab t) {
        focusRow = 0;
        focusCol = t.ordinal();
        cellsCache = null;
    }

    /** Turns the Perks tab to another skill. */
    private void turnTo(Skill skill) {
        // Turning to the page already shown is a no-op, so a click on the current icon keeps any
        // pending selection.
        if (skill != page) {
            page = skill;
            lastPage = skill;
            selected = null;
            armed = null;
            click();
        }
    }

    /** A pick takes two clicks: the first selects the chip, the second sends the
     *  choice. A taken toggleable perk switches in one click. */
    private boolean activatePerk(Perk perk) {
        // On an available chip A, the first click sets selected to A and the second click sends
        // "skyblock perk choose" with A's id, then clears it. A click on chip B in between moves
        // the selection to B instead. Any pick click also disarms a tier.
        if (ClientSkills.mayPick(perk)) {
            armed = null;
            if (perk == selected) {
                minecraft.player.connection.sendCommand("skyblock perk choose " + perk.id());
                selected = null;
            } else {
                selected = perk;
            }
            click();
            return true;
        }
        // Reached only when the perk is not pickable; a held perk that can toggle sends the toggle
        // at once. A false return lets perksClicked clear both pending choices.
        if (ClientSkills.has(perk) && PerkToggles.toggleable(perk)) {
            minecraft.player.connection.sendCommand("skyblock perk toggle " + perk.id());
            selected = null;
            armed = null;
            click();
            return true;
        }
        return false;
    }

    /** Rechoosing a tier also takes two clicks: the first arms it, the second
     *  sends it. */
    private boolean activateTier(Perk.Tier tier) {
        // mayRechoose also needs a nearby oathstone and enough levels, unless the rechoose is a
        // correction or the player is in creative.
        if (!mayRechoose(tier)) {
            return false;
        }
        // Selecting a tier cancels a pending perk pick, so only one two-step choice is pending at
        // a time.
        selected = null;
        if (tier == armed) {
            // The command carries the page id and the tier id, separated by a space.
            minecraft.player.connection.sendCommand("skyblock perk rechoose " + page.id() + " " + tier.id());
            armed = null;
        } else {
            armed = tier;
        }
        click();
        return true;
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics,
                                   final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fillGradient(0, 0, width, height, 0x7817142F, 0xBE17142F);
        // The frame sprite reaches 3px past the W by H box on each side.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.FRAME,
                left() - 3, top() - 3, W + 6, H + 6);

        // Tab plates above the frame's edge.
        final int tabY = top() - TAB_H + 2;
        for (final Tab t : Tab.values()) {
            final int x = tabX(t);
            final boolean hovered = mouseX >= x && mouseX < x + TAB_W
                    && mouseY >= tabY && mouseY < tabY + TAB_H;
            // The open tab uses the primary sprite and a hovered tab the hover sprite; the labels
            // are drawn later, in extractRenderState, so they sit above the sprites.
            final Identifier sprite = t == tab ? LedgerSprites.BUTTON_PRIMARY
                    : hovered ? LedgerSprites.BUTTON_HOVER
                    : LedgerSprites.BUTTON;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, tabY, TAB_W, TAB_H);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics,
                                    final int mouseX, final int mouseY, final float partialTick) {
        // The order is tab labels, then the tab's page, then the footer, then the focus ring, so
        // the ring is drawn above everything else.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        final int tabY = top() - TAB_H + 2;
        for (final Tab t : Tab.values()) {
            graphics.centeredText(font, Component.translatable(t.key), tabX(t) + TAB_W / 2,
                    tabY + 6, t == tab ? GOLD : TEXT);
            // hasPick can only be true for the Perks tab.
            if (hasPick(t)) {
                // A lit pip where work is waiting.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_DOT,
                        tabX(t) + TAB_W - 9, tabY + 4, 4, 4);
            }
        }

        // While skills are inactive, Skills and Perks show only this notice and return early,
        // which skips the footer and the focus ring as well; Options and Knowledge are still
        // drawn.
        if (!ClientSkills.active() && tab != Tab.OPTIONS && tab != Tab.KNOWLEDGE) {
            // Skills are switched off; say so.
            graphics.centeredText(font, Component.translatable("message.ultimateskyblock.skills_off"),
                    width / 2, top() + H / 2 - 4, LOCKED);
            return;
        }

        switch (tab) {
            case SKILLS -> skills(graphics, mouseX, mouseY);
            case PERKS -> perks(graphics, mouseX, mouseY);
            case KNOWLEDGE -> knowledge.extract(graphics, font, viewLeft(), top(), VIEW_H,
                    mouseX, mouseY, focusShown ? focusedCell() : null);
            case OPTIONS -> options(graphics, mouseX, mouseY);
        }
        footer(graphics, mouseX, mouseY);
        focusRing(graphics);
    }

    /**
     * The rectangles where text sits, built from the same geometry the painters use: the tab
     * plates, the frame down to the rule, the footer, then the open tab's own boxes.
     */
    @Override
    public List<ScreenRectangle> textBoxes() {
        final List<ScreenRectangle> out = new ArrayList<>();
        final int tabY = top() - TAB_H + 2;
        for (final Tab t : Tab.values()) {
            out.add(TextBoxes.box(tabX(t), tabY, TAB_W, TAB_H));
        }
        out.add(TextBoxes.box(left() + 4, top(), W - 8, RULE));
        // The footer under the rule.
        out.add(TextBoxes.box(left() + 4, top() + RULE + 2, W - 8, 25));
        switch (tab) {
            case SKILLS -> {
                final int x = left() + 10;
                final int right = left() + W - 10;
                out.add(TextBoxes.box(x - 4, top() + 6, right - x + 8, 14));
                for (final Skill skill : Skill.values()) {
                    // The row for a skill with ordinal i starts at top() + 23 + 31 * i - 3 and is
                    // 29 tall, the same band skillAt tests.
                    out.add(TextBoxes.box(x - 4, top() + SKILLS_Y + skill.ordinal() * ROW - 3,
                            right - x + 8, ROW - 2));
                }
            }
            case PERKS -> {
                for (final Perk.Tier tier : Perk.Tier.values()) {
                    // Every tier gets a level-plate box, even one with no perks; each chip's box
                    // comes from its PerkLayout span.
                    out.add(TextBoxes.box(contentX(), rowY(tier), LEVEL_W - 2, CHIP_H));
                    final List<Perk> row = ClientSkills.perksIn(page, tier);
                    final List<PerkLayout.Slot> slots =
                            PerkLayout.slots(row.stream().map(Perk::lane).toList());
                    for (int i = 0; i < row.size(); i++) {
                        final int[] span = PerkLayout.span(slots.get(i), ROW_W, CHIP_GAP);
                        out.add(TextBoxes.box(chipX(Perk.Lane.HAND) + span[0], rowY(tier), span[1], CHIP_H));
                    }
                }
                final int bx = chipX(Perk.Lane.HAND);
                // The capstone bar runs from the first lane's left edge to the end of the WORKS
                // lane.
                out.add(TextBoxes.box(bx, top() + CAPSTONE_Y, chipX(Perk.Lane.WORKS) + CHIP_W - bx, CHIP_H - 7));
            }
            case KNOWLEDGE -> out.addAll(knowledge.boxes(font, viewLeft(), top(), VIEW_H));
            case OPTIONS -> {
                for (int i = 0; i < optionItems.size(); i++) {
                    out.add(TextBoxes.box(OptionsView.cellX(i, gridLeft()), OptionsView.cellY(i, gridTop()), OptionsView.CELL_W, OptionsView.CELL_H));
                }
            }
        }
        return out;
    }

    private void options(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        focusCells(); // fills optionItems if the cache was cleared
        // Grid row r (from 1) and column c map to item (r - 1) * 2 + c, so row 3, column 1 is item
        // 5. The value is -1 while the ring is hidden or focus is on the tab row.
        final int focused = focusShown && focusRow >= 1 ? (focusRow - 1) * 2 + focusCol : -1;
        OptionsView.extract(graphics, font, optionItems, gridLeft(), gridTop(), mouseX, mouseY, focused);
    }

    /** The key guide under the rule for the open tab. */
    public Component footerLine() {
        // Key names are read from the live key bindings, so a rebound key shows its new name.
        final Component notes = UltimateSkyblockClient.NOTES.getTranslatedKeyMessage();
        final Component perk = UltimateSkyblockClient.PERK.getTranslatedKeyMessage();
        return switch (tab) {
            case SKILLS -> Component.translatable("screen.ultimateskyblock.knowledge.footer.skills", notes);
            case PERKS -> Component.translatable("screen.ultimateskyblock.knowledge.footer.perks", notes, perk);
            case KNOWLEDGE -> Component.translatable("screen.ultimateskyblock.knowledge.footer.knowledge");
            case OPTIONS -> Component.translatable("screen.ultimateskyblock.knowledge.footer.options");
        };
    }

    /** The latest hint as a footer line, or empty when there is none. */
    public static Component hintLine() {
        final Component last = ClientHints.last();
        return last == null ? Component.empty()
                : Component.translatable("screen.ultimateskyblock.knowledge.footer.hint", last);
    }

    private boolean hasPick(Tab t) {
        if (t == Tab.PERKS && ClientSkills.active()) {
            for (final Skill skill : Skill.values()) {
                if (ClientSkills.pending(skill) > 0) return true;
            }
        }
        return false;
    }

    /**
     * With no hint, the footer shows the movement guide instead; getNarrationMessage uses the same
     * line.
     */
    private static Component footerHint() {
        final Component hint = hintLine();
        return hint.getString().isEmpty()
                ? Component.translatable("screen.ultimateskyblock.knowledge.footer.move")
                : hint;
    }

    /** Two footer lines under a rule; a line too wide for the room is cut, and
     *  hovering it shows the whole sentence. */
    private void footer(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final int x = left() + 10;
        final int width = W - 20;
        graphics.fill(left() + 6, top() + RULE, left() + W - 6, top() + RULE + 1, 0xFF8C6A2A);
        graphics.fill(left() + 6, top() + RULE + 1, left() + W - 6, top() + RULE + 2, 0xFF2A1C15);
        // The first line is drawn at KEYS_LINE, 191 below the frame's top, and each later pass
        // moves y to HINT_LINE, 201.
        int y = top() + KEYS_LINE;
        for (final Component line : List.of(footerLine(), footerHint())) {
            graphics.text(font, TextFit.line(font, line, width), x, y, DIM, false);
            // The tooltip appears only for a cut line, over a 10px band from y - 1 to y + 9.
            if (!TextFit.fits(font, line, width) && mouseX >= x && mouseX < x + width
                    && mouseY >= y - 1 && mouseY < y + 9) {
                graphics.setComponentTooltipForNextFrame(font, wrap(line, ChatFormatting.GRAY, font),
                        mouseX, mouseY);
            }
            y = top() + HINT_LINE;
        }
    }

    @Override
    public Component getNarrationMessage() {
        // The title is spoken with the current hint or, failing that, the movement guide.
        return CommonComponents.joinForNarration(title, footerHint());
    }

    // -- Skills tab --------------------------------------------------------------

    private @Nullable Skill skillAt(double mouseX, double mouseY) {
        // The row for ordinal i spans top() + 31 * i + 20 to 29px below that, across W - 12 from
        // left() + 6. A mouse at top() + 60 falls in row 1 (51 to 80 exclusive).
        final int x = left() + 6;
        int y = top() + SKILLS_Y;
        for (final Skill skill : Skill.values()) {
            if (inside(mouseX, mouseY, x, y - 3, W - 12, ROW - 2)) return skill;
            y += ROW;
        }
        return null;
    }

    private void skills(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final int x = left() + 10;
        final int right = left() + W - 10;
        int y = top() + 9;
        // The green pick labels take their alpha from this: 140 + 115 * pulse, which is 197 at a
        // pulse of 0.5.
        final float pulse = Pulse.unit(ClientConfig.get().reduceMotion, Util.getMillis(), 1130);

        // The header: the sworn oath and the skill it favours.
        final Oath oath = Oath.byId(ClientSkills.oath());
        // With no sworn oath, the header says so in a darker colour.
        final Component sworn = oath == null
                ? Component.translatable("screen.ultimateskyblock.skills.no_oath")
                : Component.translatable("screen.ultimateskyblock.skills.oath",
                        oath.displayName(), oath.favoured().displayName());
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PARCHMENT,
                x - 4, y - 3, right - x + 8, 14);
        graphics.text(font, TextFit.line(font, sworn, right - x), x, y,
                oath == null ? 0xFF2A1C15 : 0xFF2C356B, false);
        // The header tooltip appears over any sworn oath, or over the no-oath text only when that
        // text was cut.
        if (mouseX >= x && mouseX < right && mouseY >= y - 1 && mouseY < y + 9
                && (oath != null || !TextFit.fits(font, sworn, right - x))) {
            graphics.setComponentTooltipForNextFrame(font, oath != null
                    ? oathTip(oath) : wrap(sworn, ChatFormatting.GRAY, font), mouseX, mouseY);
        }
        y = top() + SKILLS_Y;

        // The sum of picks owed across all skills, used for the hint under the rows.
        int due = 0;
        final Skill hovered = skillAt(mouseX, mouseY);
        // Focus counts only when the ring is shown; focus row 2 plus a skill's ordinal is that
        // skill's row, so focus row 4 is the third skill.
        final Cell focused = focusShown && tab == Tab.SKILLS ? focusedCell() : null;
        // Rows 0 and 1 are the tabs and the oath; skills follow.
        final Skill focusedSkill = focused != null && focusRow >= 2
                ? Skill.values()[focusRow - 2] : null;
        for (final Skill skill : Skill.values()) {
            final int level = ClientSkills.level(skill);
            final int cap = ClientSkills.cap(skill);
            final boolean favoured = oath != null && oath.favoured() == skill;

            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    skill == hovered ? LedgerSprites.PLATE_HOVER : LedgerSprites.PLATE,
                    x - 4, y - 3, right - x + 8, ROW - 2);

            graphics.item(new ItemStack(skill.icon()), x, y + 4);

            final Component name = Component.translatable("screen.ultimateskyblock.skills.level",
                    skill.displayName(), level);
            graphics.text(font, name, x + 22, y, favoured ? GOLD : TEXT, true);
            // The pick label is drawn 6px past the end of the name.
            if (ClientSkills.pending(skill) > 0) {
                due += ClientSkills.pending(skill);
                // After the name, never on it.
                graphics.text(font, Component.translatable("screen.ultimateskyblock.skills.pick"),
                        x + 28 + font.width(name), y,
                        ARGB.color((int) (140 + 115 * pulse), 128, 255, 32), true);
            }

            // Mastery words show only at or above the cap with a rank above 0. Otherwise a capped
            // skill shows its cap, and an uncapped one shows progress with Locale.ROOT grouping,
            // so 12345 prints as 12,345.
            final boolean mastery = level >= cap && ClientMastery.rank(skill) > 0;
            final String numbers = mastery ? masteryWords(skill).getString()
                    : level >= cap
                    ? Component.translatable("screen.ultimateskyblock.skills.capped", cap).getString()
                    : Component.translatable("screen.ultimateskyblock.skills.xp",
                    String.format(Locale.ROOT, "%,d", ClientSkills.into(skill)),
                    String.format(Locale.ROOT, "%,d", ClientSkills.need(skill))).getString();
            graphics.text(font, numbers, right - font.width(numbers), y,
                    mastery ? MASTERY : DIM, true);

            final int barX = x + 22;
            final int barW = right - barX;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.BAR_FRAME,
                    barX, y + 9, barW, 6);
            // The bar's inner width is barW - 4. Here barW is 290 - 32 = 258, so a progress of 0.5
            // fills round(254 * 0.5) = 127px. A fill of 0 draws nothing, and in mastery a flat
            // mastery tint is laid over the fill.
            final int fill = (int) Math.round((barW - 4)
                    * (mastery ? ClientMastery.progress(skill) : ClientSkills.progress(skill)));
            if (fill > 0) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.BAR_FILL,
                        barX + 2, y + 11, fill, 2);
                if (mastery) {
                    graphics.fill(barX + 2, y + 11, barX + 2 + fill, y + 13, MASTERY);
                }
            }
            // The bonus line is cut to barW; perkLines tests the same line against W - 42, which
            // is also 258, and adds it in full when it does not fit.
            graphics.text(font, TextFit.line(font, ClientSkills.bonusLine(skill, level, false), barW),
                    barX, y + 17, DIM, false);

            if (skill == hovered) graphics.setComponentTooltipForNextFrame(font,
                    perkLines(skill, font), mouseX, mouseY);
            y += ROW;
        }

        // The hint pulses in green when picks are owed, and is dim otherwise.
        final Component hint = due > 0
                ? Component.translatable("screen.ultimateskyblock.skills.hint_due", due)
                : Component.translatable("screen.ultimateskyblock.skills.hint");
        final FormattedCharSequence hintLine = TextFit.line(font, hint, W - 20);
        graphics.centeredText(font, hintLine, left() + W / 2,
                top() + H - 36, due > 0 ? ARGB.color((int) (160 + 95 * pulse), 128, 255, 32) : DIM);
        // A cut hint shows in full over the band from top() + H - 37 to top() + H - 27.
        if (!TextFit.fits(font, hint, W - 20) && mouseY >= top() + H - 37 && mouseY < top() + H - 27
                && mouseX >= x && mouseX < right) {
            graphics.setComponentTooltipForNextFrame(font, wrap(hint, ChatFormatting.GRAY, font),
                    mouseX, mouseY);
        }

        // Keyboard focus shows the same tooltip hover does.
        if (focusedSkill != null && focusedSkill != hovered) {
            graphics.setComponentTooltipForNextFrame(font, perkLines(focusedSkill, font),
                    focused.x() + focused.w() / 2, focused.y() + focused.h());
        } else if (focused != null && focusedSkill == null && focused.tip() != null && oath != null) {
            graphics.setComponentTooltipForNextFrame(font, focused.tip().get(),
                    focused.x() + focused.w() / 2, focused.y() + focused.h());
        }
    }

    /** The tooltip for the sworn oath, shared by hover and by focus. */
    private static List<Component> oathTip(final Oath oath) {
        // The lines are name, favoured skill, ability, vow (or that vows are disabled), then the
        // vow's state; the vow line turns red once witnessed.
        final boolean witnessed = ClientOath.witnessed();
        return List.of(oath.displayName().copy().withStyle(ChatFormatting.GOLD),
                Component.translatable("message.ultimateskyblock.oath_favours",
                        oath.favoured().displayName()),
                Component.translatable("oath.ultimateskyblock." + oath.id() + ".ability")
                        .withStyle(ChatFormatting.GREEN),
                Component.translatable(ClientSession.oathVowsEnabled()
                        ? "oath.ultimateskyblock." + oath.id() + ".vow" : "message.ultimateskyblock.vows_disabled")
                        .withStyle(witnessed ? ChatFormatting.RED : ChatFormatting.DARK_GRAY),
                Component.translatable(!ClientSession.oathVowsEnabled() ? "message.ultimateskyblock.oath_witnessed"
                                : witnessed ? "screen.ultimateskyblock.skills.vow_witnessed"
                                : "screen.ultimateskyblock.skills.vow_sleeping")
                        .withStyle(ChatFormatting.GRAY));
    }

    /** The header oath, as a selectable cell. */
    private Cell oathCell() {
        final Oath oath = Oath.byId(ClientSkills.oath());
        // The cell's width is the header text's width capped at W - 20 = 280, and it starts 1px
        // above the text, at top() + 8. It has no action, so Enter only re-speaks it.
        final int w = Math.min(W - 20, font.width(oath == null
                ? Component.translatable("screen.ultimateskyblock.skills.no_oath")
                : Component.translatable("screen.ultimateskyblock.skills.oath",
                oath.displayName(), oath.favoured().displayName())));
        if (oath == null) {
            final Component none = Component.translatable("screen.ultimateskyblock.skills.no_oath");
            return new Cell(none, left() + 10, top() + 8, w, 10, null,
                    () -> wrap(none, ChatFormatting.GRAY, font));
        }
        return new Cell(Component.translatable("accessibility.ultimateskyblock.oath",
                oath.displayName(), oath.favoured().displayName()),
                left() + 10, top() + 8, w, 10, null, () -> oathTip(oath));
    }

    /** The tooltip for a skill row: its knack, perks and capstone. */
    private static List<Component> perkLines(final Skill skill, final Font font) {
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.ultimateskyblock.skills.perks", skill.displayName())
                .withStyle(ChatFormatting.WHITE));
        // The bonus line in full when the row had to cut it.
        final Component pays = ClientSkills.bonusLine(skill, ClientSkills.level(skill), false);
        if (!TextFit.fits(font, pays, W - 42)) {
            lines.addAll(wrap(pays, ChatFormatting.GRAY, font));
        }
        final Knack knack = Knack.of(skill);
        lines.add(Component.translatable("screen.ultimateskyblock.skills.knack",
                        ClientSkills.rules().knackLevel(), knack.displayName())
                .withStyle(ClientSkills.hasKnack(knack) ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        // Tiers are listed in declaration order, and a tier for which inTier returns null is left
        // out.
        for (final Perk.Tier tier : Perk.Tier.values()) {
            final Perk perk = ClientSkills.inTier(skill, tier);
            if (perk != null) {
                lines.add(Component.translatable("screen.ultimateskyblock.skills.perk",
                                ClientSkills.level(perk), perk.displayName())
                        .withStyle(ClientSkills.has(perk) ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
            }
        }
        // The capstone line turns gold once the skill's level reaches the capstone level.
        lines.add(Component.translatable("screen.ultimateskyblock.skills.capstone",
                        ClientSkills.capstoneLevel(), Capstone.of(skill).displayName())
                .withStyle(ClientSkills.level(skill) >= ClientSkills.capstoneLevel() ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable(ClientSkills.pending(skill) > 0
                        ? "screen.ultimateskyblock.perks.due" : "screen.ultimateskyblock.skills.open_perks")
                .withStyle(ClientSkills.pending(skill) > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_AQUA));
        return lines;
    }

    // -- Perks tab ---------------------------------------------------------------

    private int contentX() {
        // The Perks content starts 36px in, past the icon column of ICONS_W plus 8.
        return left() + ICONS_W + 8;
    }

    private int chipX(final Perk.Lane lane) {
        // The lane with ordinal n starts at contentX() + 26 + 77 * n, so ordinal 2 starts 180px
        // in.
        return contentX() + LEVEL_W + lane.ordinal() * (CHIP_W + CHIP_GAP);
    }

    private int rowY(final Perk.Tier tier) {
        // The oath tier uses OATH_Y; every other tier indexes TIER_Y by ordinal, so only ordinals
        // 0 to 2 have a row.
        return top() + (tier == Perk.Tier.OATH ? OATH_Y : TIER_Y[tier.ordinal()]);
    }

    private int iconY(final Skill skill) {
        // Icons are spaced 24px apart and drawn 22 tall, leaving a 2px gap between them.
        return top() + 8 + skill.ordinal() * ICON_STEP;
    }

    private static boolean inside(final double mouseX, final double mouseY,
                                  final int x, final int y, final int w, final int h) {
        // Half-open bounds: the right and bottom edges are excluded, so boxes that touch never
        // both match.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private @Nullable Perk perkAt(final double mouseX, final double mouseY) {
        // The first chip that contains the point wins, tested in tier order.
        for (final Perk.Tier tier : Perk.Tier.values()) {
            final List<Perk> row = ClientSkills.perksIn(page, tier);
            final List<PerkLayout.Slot> slots =
                    PerkLayout.slots(row.stream().map(Perk::lane).toList());
            for (int i = 0; i < row.size(); i++) {
                final int[] span = PerkLayout.span(slots.get(i), ROW_W, CHIP_GAP);
                if (inside(mouseX, mouseY, chipX(Perk.Lane.HAND) + span[0], rowY(tier), span[1], CHIP_H)) {
                    return row.get(i);
                }
            }
        }
        return null;
    }

    /** The level plate is its own hit target: it offers this tier's rechoose.
     *  One click arms it, the second commits. */
    private Perk.@Nullable Tier tierLabelAt(final double mouseX, final double mouseY) {
        for (final Perk.Tier tier : Perk.Tier.values()) {
            // Every tier's plate is a hit target; activateTier rejects the click when the tier
            // cannot be rechosen.
            if (inside(mouseX, mouseY, contentX(), rowY(tier), LEVEL_W - 2, CHIP_H)) {
                return tier;
            }
        }
        return null;
    }

    private boolean mayRechoose(final Perk.Tier tier) {
        // For example, with rechooseLevels at 5 and the player at level 4, this is false unless
        // the tier is a correction or the player is in creative. nearStone comes from the last
        // checkStone, so it can be up to 500ms old.
        return ClientSkills.mayRechoose(page, tier) && nearStone
                && (ClientSkills.correction(page, tier)
                || minecraft.player.isCreative()
                || minecraft.player.experienceLevel >= ClientSkills.rules().rechooseLevels());
    }

    private boolean perksClicked(final double mouseX, final double mouseY) {
        // Icons are tested first, then chips, then level plates. A click that hits none of them,
        // or whose activation declines, clears both pending choices and returns false, so clicking
        // empty space cancels a choice and passes the click on.
        for (final Skill skill : Skill.values()) {
            if (inside(mouseX, mouseY, left() + 6, iconY(skill), ICON_STEP, ICON_STEP - 2)) {
                turnTo(skill);
                return true;
            }
        }
        final Perk perk = perkAt(mouseX, mouseY);
        if (perk != null && activatePerk(perk)) {
            return true;
        }
        final Perk.Tier tier = tierLabelAt(mouseX, mouseY);
        if (tier != null && activateTier(tier)) {
            return true;
        }
        selected = null;
        armed = null;
        return false;
    }

    /** Looks for an oathstone around the player, at most twice a second. */
    private void checkStone() {
        final long now = Util.getMillis();
        // Scans at most every 500ms. Without a player or level, nearStone keeps its last value.
        if (now - stoneCheckedAt < 500 || minecraft.player == null || minecraft.level == null) {
            return;
        }
        stoneCheckedAt = now;
        // The flag is reset before scanning, so moving away from a stone turns it off on the next
        // check.
        nearStone = false;
        final BlockPos at = minecraft.player.blockPosition();
        // The box reaches 6 blocks out and 3 blocks up and down, 13 * 7 * 13 = 1183 positions, and
        // stops at the first oathstone found.
        for (final BlockPos pos : BlockPos.betweenClosed(
                at.offset(-STONE_REACH, -3, -STONE_REACH), at.offset(STONE_REACH, 3, STONE_REACH))) {
            if (minecraft.level.getBlockState(pos).is(ModBlocks.OATHSTONE)) {
                nearStone = true;
                return;
            }
        }
    }

    private void perks(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // The stone check runs each frame but is throttled inside. Each painter below may replace
        // the tooltip, so the last one the mouse is over wins, and keyboard focus fills in only
        // when none is hovered.
        checkStone();
        final int x = contentX();
        final int right = left() + W - 8;
        final int top = top();
        final float pulse = Pulse.unit(ClientConfig.get().reduceMotion, Util.getMillis(), 1130);

        // The icon column down the left edge, one per skill.
        for (final Skill skill : Skill.values()) {
            final int iy = iconY(skill);
            final int ix = left() + 6;
            final boolean on = skill == page;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.CHIP,
                    ix, iy, ICON_STEP, ICON_STEP - 2);
            if (on) {
                // The current page gets a tint and a gold outline; other icons are tinted only
                // while hovered.
                graphics.fill(ix + 2, iy + 2, ix + ICONS_W - 6, iy + ICON_STEP - 4, 0x40FFAA00);
                graphics.outline(ix, iy, ICON_STEP, ICON_STEP - 2, GOLD);
            } else if (inside(mouseX, mouseY, ix, iy, ICON_STEP, ICON_STEP - 2)) {
                graphics.fill(ix + 2, iy + 2, ix + ICONS_W - 6, iy + ICON_STEP - 4, CHIP_HOVER);
            }
            graphics.item(new ItemStack(skill.icon()), ix + 4, iy + 3);
            if (ClientSkills.pending(skill) > 0) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_DOT,
                        ix + ICONS_W - 10, iy + 3, 4, 4);
            }
        }

        final Skill skill = page;
        final int level = ClientSkills.level(skill);
        final int pending = ClientSkills.pending(skill);
        // The level, and the picks owed in a pulsing green at the right.
        int headRight = right;
        // When picks are owed, the count sits at the right and the level text is cut to end 6px
        // before it.
        if (pending > 0) {
            final Component due = Component.translatable("screen.ultimateskyblock.perks.pick_count",
                    pending);
            graphics.text(font, due, right - font.width(due), top + 7,
                    ARGB.color((int) (140 + 115 * pulse), 128, 255, 32), true);
            headRight = right - font.width(due) - 6;
        }
        graphics.text(font, TextFit.line(font, Component.translatable("screen.ultimateskyblock.skills.level",
                skill.displayName(), level), headRight - x), x, top + 7, TEXT, true);

        List<Component> tooltip = null;
        int tipX = mouseX, tipY = mouseY;
        graphics.centeredText(font, Component.translatable("screen.ultimateskyblock.perks.level_head"),
                x + (LEVEL_W - 2) / 2, top + 19, DIM);
        for (final Perk.Lane lane : Perk.Lane.values()) {
            graphics.centeredText(font, lane.displayName(), chipX(lane) + CHIP_W / 2, top + 19, DIM);
            // A lane heading shows its tip over an 11px band; the lane name is inserted above the
            // wrapped tip lines.
            if (inside(mouseX, mouseY, chipX(lane), top + 17, CHIP_W, 11)) {
                tooltip = wrap(Component.translatable("perk.ultimateskyblock.lane." + lane.id() + ".tip"),
                        ChatFormatting.GRAY, font);
                tooltip.add(0, lane.displayName().copy().withStyle(ChatFormatting.WHITE));
            }
        }

        for (final Perk.Tier tier : Perk.Tier.values()) {
            final int y = rowY(tier);
            // A tier counts as open once the level reaches it, and the oath tier also needs this
            // skill to be the favoured one; this sets only the plate's colour.
            final boolean open = level >= ClientSkills.tierLevel(tier)
                    && (tier != Perk.Tier.OATH || ClientSkills.favoured() == skill);
            tooltip = levelLabel(graphics, tier, open, x, y, mouseX, mouseY, tooltip);
            final List<Perk> row = ClientSkills.perksIn(skill, tier);
            final List<PerkLayout.Slot> slots =
                    PerkLayout.slots(row.stream().map(Perk::lane).toList());
            for (int i = 0; i < row.size(); i++) {
                final Perk perk = row.get(i);
                final int[] span = PerkLayout.span(slots.get(i), ROW_W, CHIP_GAP);
                // span[0] is the offset from the first lane's left edge and span[1] the width, so
                // one perk in a row can be wider than a single lane.
                final int cx = chipX(Perk.Lane.HAND) + span[0];
                chip(graphics, perk, cx, y, span[1], pulse);
                if (inside(mouseX, mouseY, cx, y, span[1], CHIP_H)) tooltip = perkTooltip(perk);
            }
        }

        tooltip = capstoneRow(graphics, x, top + CAPSTONE_Y, mouseX, mouseY, tooltip);
        tooltip = knackRow(graphics, x, right, top + FOOTER_Y, mouseX, mouseY, tooltip);

        // Keyboard focus shows the same tooltip mouse hover does. The mouse
        // still wins when it and the key both point.
        final Cell focused = focusShown ? focusedCell() : null;
        // A focus tooltip is placed at the cell's horizontal centre, just below it.
        if (tooltip == null && focused != null && focused.tip() != null) {
            tooltip = focused.tip().get();
            tipX = focused.x() + focused.w() / 2;
            tipY = focused.y() + focused.h();
        }

        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, tipX, tipY);
        }
    }

    /** The level plate, which also offers the tier's rechoose. */
    private @Nullable List<Component> levelLabel(final GuiGraphicsExtractor graphics, final Perk.Tier tier,
                                                 final boolean open, final int x, final int y,
                                                 final int mouseX, final int mouseY,
                                                 @Nullable List<Component> tooltip) {
        final String label = String.valueOf(ClientSkills.tierLevel(tier));
        // The plate is drawn as a button only when the tier can be rechosen: filled in the armed
        // colour, the hover tint, or a plain shade, with an orange or gold outline.
        final boolean button = mayRechoose(tier);
        final boolean hovered = inside(mouseX, mouseY, x, y, LEVEL_W - 2, CHIP_H);
        if (button) {
            graphics.fill(x, y, x + LEVEL_W - 2, y + CHIP_H,
                    tier == armed ? 0x80A04020 : hovered ? CHIP_HOVER : 0x40000000);
            graphics.outline(x, y, LEVEL_W - 2, CHIP_H, tier == armed ? 0xFFFF8040 : GOLD);
        }
        graphics.centeredText(font, label, x + (LEVEL_W - 2) / 2, y + 8, open ? TEXT : LOCKED);

        if (!hovered) {
            return tooltip;
        }
        final List<Component> l = new ArrayList<>();
        l.add(Component.translatable("screen.ultimateskyblock.perks.tier", tier.displayName(), label)
                .withStyle(ChatFormatting.WHITE));
        final Perk held = ClientSkills.inTier(page, tier);
        if (button && held != null) {
            // The cost is 0 for a correction, and rechooseLevels otherwise.
            final int cost = ClientSkills.correction(page, tier) ? 0 : ClientSkills.rules().rechooseLevels();
            l.add(Component.translatable(tier == armed
                            ? "screen.ultimateskyblock.perks.rechoose_confirm"
                            : "screen.ultimateskyblock.perks.rechoose_ready", held.displayName(), cost)
                    .withStyle(tier == armed ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        }
        return l;
    }

    private void chip(final GuiGraphicsExtractor graphics, final Perk perk,
                      final int x, final int y, final int width, final float pulse) {
        // picked draws the tick, and has separates a picked perk that is in force (gold) from one
        // that is resting (locked colour); the text casts a shadow only when picked or open.
        final boolean picked = ClientSkills.picked(perk);
        final boolean has = ClientSkills.has(perk);
        final boolean open = ClientSkills.mayPick(perk);
        final boolean locked = locked(perk);

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                locked ? Sprites.CHIP_LOCKED : Sprites.CHIP, x, y, width, CHIP_H);

        // A pick wears a tick, and the name steps past it.
        int textX = x + 5;
        if (picked) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.GLYPH_CHECK,
                    x + 3, y + (CHIP_H - 7) / 2, 9, 7);
            textX = x + 15;
        }
        // Selection, then ownership, then availability: at most one frame per
        // chip, so the outlines never fight.
        if (perk == selected) {
            graphics.outline(x, y, width, CHIP_H, TEXT);
        } else if (picked) {
            graphics.outline(x, y, width, CHIP_H, has ? GOLD : LOCKED);
        } else if (open) {
            graphics.outline(x, y, width, CHIP_H,
                    ARGB.color((int) (110 + 145 * pulse), 128, 255, 32));
        }

        // A star marks a honed perk.
        final String name = (ClientSkills.honed(perk) ? "\u2605" : "") + perk.displayName().getString();
        final boolean off = has && PerkToggles.dimmed(perk, ClientSkills.off(perk));
        // Picked and active gives gold, picked otherwise gives the locked colour, available gives
        // the pick green, and everything else is locked.
        final int colour = picked ? has && !off ? GOLD : LOCKED : open ? PICK
                : locked ? LOCKED : LOCKED;
        // The room is the chip's width less both margins: 66px for a 74px chip, or 56px once the
        // tick pushes the text to x + 15. At most two lines are shown; one line is centred at y +
        // 7, two sit at y + 3 and y + 12.
        final List<FormattedCharSequence> lines =
                TextFit.lines(font, Component.literal(name), x + width - 3 - textX, 2);
        final int ny = lines.size() > 1 ? y + 3 : y + 7;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.text(font, lines.get(i), textX, ny + i * 9, colour, picked || open);
        }
        // A perk that is switched off gets the off mark in its lower-right corner.
        if (off) {
            final Component mark = Component.translatable("screen.ultimateskyblock.perks.off_mark");
            graphics.text(font, mark, x + width - 5 - font.width(mark), y + CHIP_H - 11, LOCKED, false);
        }

        // One pip per deed: gold once done.
        for (int i = 0; i < PerkDeeds.count(perk); i++) {
            // Each pip is 4px wide at 6px steps from textX, so three deeds sit at textX, textX + 6
            // and textX + 12.
            final boolean done = ClientSkills.deed(perk, i) >= PerkDeeds.target(perk, i);
            graphics.fill(textX + i * 6, y + CHIP_H - 5, textX + 4 + i * 6, y + CHIP_H - 3,
                    done ? GOLD : picked ? 0xFF8A8A8A : 0xFF5A5A5A);
        }
    }

    private boolean locked(final Perk perk) {
        // A chip is locked only when it is neither picked nor pickable, and its skill is below the
        // perk's level, or it is an oath-tier perk of a skill that is not favoured, or
        // HunterTier.later holds. It drives only the sprite and the narration.
        return !ClientSkills.picked(perk) && !ClientSkills.mayPick(perk)
                && (ClientSkills.level(perk.skill()) < ClientSkills.level(perk)
                || ClientSkills.tier(perk) == Perk.Tier.OATH && ClientSkills.favoured() != perk.skill()
                || HunterTier.later(perk));
    }

    private @Nullable List<Component> capstoneRow(final GuiGraphicsExtractor graphics, final int x, final int y,
                                                   final int mouseX, final int mouseY,
                                                   @Nullable List<Component> tooltip) {
        final Skill skill = page;
        final Capstone capstone = Capstone.of(skill);
        final boolean open = ClientSkills.level(skill) >= ClientSkills.capstoneLevel();
        graphics.centeredText(font, String.valueOf(ClientSkills.capstoneLevel()),
                x + (LEVEL_W - 2) / 2, y + 5, open ? TEXT : LOCKED);

        // The bar runs from the first lane's left edge to the end of the WORKS lane, the same span
        // as the capstone text box.
        final int bx = chipX(Perk.Lane.HAND);
        final int bw = chipX(Perk.Lane.WORKS) + CHIP_W - bx;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                open ? Sprites.CHIP : Sprites.CHIP_LOCKED, bx, y, bw, CHIP_H - 7);

        // Charge pips at the right, the work toward the next charge beside them,
        // and the name cut to the room left.
        final int charges = ClientSkills.charges(skill);
        final int max = ClientSkills.maxCharges(skill);
        // The charge pips are right-aligned, 5px wide at 7px steps, so with max = 3 they start
        // 25px before the bar's right end.
        final int px = bx + bw - 4 - max * 7;
        // The work count shows only while the capstone is open and short of full charges.
        final String work = open && charges < max
                ? ClientSkills.units(skill) + "/" + ClientSkills.unitsPerCharge(capstone) : "";
        // The name gets whatever is left between its start at bx + 5 and the pips, less the work
        // text and its 4px gaps.
        final int nameW = px - 4 - (work.isEmpty() ? 0 : font.width(work) + 4) - (bx + 5);
        graphics.text(font, TextFit.line(font, capstone.displayName(), nameW), bx + 5, y + 5,
                open ? GOLD : LOCKED, open);
        for (int i = 0; i < max; i++) {
            graphics.fill(px + i * 7, y + 6, px + i * 7 + 5, y + 11,
                    i < charges ? GOLD : 0xFF5A5A5A);
        }
        if (!work.isEmpty()) {
            graphics.text(font, work, px - 4 - font.width(work), y + 5, LOCKED, false);
        }
        if (!inside(mouseX, mouseY, bx, y, bw, CHIP_H - 7)) {
            return tooltip;
        }
        final List<Component> l = new ArrayList<>();
        l.add(capstone.displayName().copy().withStyle(ChatFormatting.GOLD));
        l.add(Component.translatable("screen.ultimateskyblock.perks.capstone",
                ClientSkills.capstoneLevel()).withStyle(ChatFormatting.DARK_GRAY));
        describe(l, capstone.description(), capstone.wins());
        // The honed form, then the deeds that earn it while it is not yet honed.
        final String honedKey = "capstone.ultimateskyblock." + capstone.id() + ".honed";
        // The honed section appears only when the language has the key. Deeds are listed only
        // while open and not honed, with counts clamped to the target, so 7 of 5 reads 5/5.
        if (Language.getInstance().has(honedKey)) {
            final boolean honed = ClientSkills.honed(capstone);
            l.addAll(wrap(Component.translatable(honed
                            ? "screen.ultimateskyblock.perks.honed_yours"
                            : "screen.ultimateskyblock.perks.honed_form",
                    Component.translatable(honedKey)),
                    honed ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY, font));
            // The loop's condition also checks honed and open, so neither state lists any deeds.
            for (int i = 0; !honed && open && i < MasterDeeds.count(capstone); i++) {
                final int target = MasterDeeds.target(capstone, i);
                final int count = Math.min(target, ClientSkills.masterDeed(capstone, i));
                l.addAll(wrap(Component.translatable(
                        "capstone.ultimateskyblock." + capstone.id() + ".deed." + i, count, target),
                        count >= target ? ChatFormatting.GREEN : ChatFormatting.GRAY, font));
            }
        }
        if (open) {
            l.add(Component.translatable("screen.ultimateskyblock.perks.charges", charges, max)
                    .withStyle(ChatFormatting.GRAY));
            if (charges < max) {
                l.add(Component.translatable("screen.ultimateskyblock.perks.capstone_work",
                                ClientSkills.units(skill), ClientSkills.unitsPerCharge(capstone))
                        .withStyle(ChatFormatting.GRAY));
            }
            l.add(Component.translatable("screen.ultimateskyblock.perks.capstone_hold",
                            Component.keybind("key.ultimateskyblock.perk"))
                    .withStyle(ChatFormatting.GREEN));
        } else {
            l.add(Component.translatable("screen.ultimateskyblock.perks.opens",
                            skill.displayName(), ClientSkills.capstoneLevel())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return l;
    }

    private @Nullable List<Component> knackRow(final GuiGraphicsExtractor graphics, final int x, final int right,
                                                final int y, final int mouseX, final int mouseY,
                                                @Nullable List<Component> tooltip) {
        // Hovering the knack line replaces any earlier tooltip with the knack's own.
        final Knack knack = Knack.of(page);
        final boolean has = ClientSkills.hasKnack(knack);
        final Component line = Component.translatable("screen.ultimateskyblock.perks.knack",
                ClientSkills.rules().knackLevel()).append(": ").append(knack.displayName());
        graphics.text(font, TextFit.line(font, line, right - x), x, y,
                has ? GOLD : LOCKED, has);
        if (inside(mouseX, mouseY, x, y - 1, Math.min(right - x, font.width(line)), 10)) {
            tooltip = new ArrayList<>();
            tooltip.add(knack.displayName().copy().withStyle(ChatFormatting.GOLD));
            describe(tooltip, knack.description(), knack.wins());
            if (!has) {
                tooltip.add(Component.translatable("screen.ultimateskyblock.perks.opens",
                                page.displayName(), ClientSkills.rules().knackLevel())
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        // Below the knack, the page's hint: the pending choice, a free tier, a
        // pick owed, or how to rechoose or read.
        Component hint;
        // The hint is chosen in this order: a pending pick, an armed tier that holds a perk, a
        // free tier, picks owed, and then the rechoose hint when near a stone or the reading hint
        // otherwise.
        int colour = LOCKED;
        if (selected != null) {
            hint = Component.translatable("screen.ultimateskyblock.perks.confirm", selected.displayName());
            colour = PICK;
        } else if (armed != null && ClientSkills.inTier(page, armed) != null) {
            hint = Component.translatable("screen.ultimateskyblock.perks.rechoose_confirm",
                    ClientSkills.inTier(page, armed).displayName(),
                    ClientSkills.correction(page, armed) ? 0 : ClientSkills.rules().rechooseLevels());
            colour = GOLD;
        } else if (freeTier() != null) {
            hint = Component.translatable("screen.ultimateskyblock.perks.free");
            colour = PICK;
        } else if (ClientSkills.pending(page) > 0) {
            hint = Component.translatable("screen.ultimateskyblock.perks.how_pick");
            colour = PICK;
        } else {
            hint = Component.translatable(nearStone
                            ? "screen.ultimateskyblock.perks.rechoose"
                            : "screen.ultimateskyblock.perks.how_read",
                    ClientSkills.rules().rechooseLevels());
        }
        // The number of 10px lines that fit between y + 11 and top() + VIEW_H - 8, at least 1. At
        // y = top() + 155 this is (186 - 8 - 155 - 11) / 10 + 1 = 2.
        final int room = Math.max(1, ((top() + VIEW_H - 8) - y - 11) / 10 + 1);
        int ly = y + 11;
        for (final FormattedCharSequence part : TextFit.lines(font, hint, right - x, room)) {
            graphics.text(font, part, x, ly, colour, false);
            ly += 10;
        }
        // When the hint was cut to fit, hovering the drawn lines shows it in full.
        if (TextFit.cut(font, hint, right - x, room)
                && inside(mouseX, mouseY, x, y + 11, right - x, ly - y - 11)) {
            tooltip = wrap(hint, ChatFormatting.GRAY, font);
        }
        return tooltip;
    }

    /** The first tier on this page that is free to change and holds a perk. */
    private Perk.@Nullable Tier freeTier() {
        for (final Perk.Tier tier : Perk.Tier.values()) {
            if (ClientSkills.free(page, tier) && ClientSkills.inTier(page, tier) != null) return tier;
        }
        return null;
    }

    private List<Component> perkTooltip(final Perk perk) {
        // The sections are name, tier and lane, summary and wins, the notes prompt, the honed form
        // and its deeds, crew lines, crewmates sharing the perk, status, then the toggle state.
        final List<Component> lines = new ArrayList<>();
        lines.add(perk.displayName().copy().withStyle(ChatFormatting.GOLD));
        lines.add(ClientSkills.tier(perk).displayName().copy()
                .append(" \u00b7 ").append(perk.lane().displayName()).withStyle(ChatFormatting.DARK_GRAY));
        describe(lines, Component.translatable("perk.ultimateskyblock." + perk.id() + ".summary"), perk.wins());
        lines.add(Component.translatable("screen.ultimateskyblock.perks.notes").withStyle(ChatFormatting.DARK_AQUA));

        // The honed form: its name once yours, the form before; the deeds follow
        // while it is not yet honed.
        final String honedKey = "perk.ultimateskyblock." + perk.id() + ".honed";
        if (Language.getInstance().has(honedKey)) {
            final boolean honed = ClientSkills.honed(perk);
            lines.addAll(wrap(Component.translatable(honed
                            ? "screen.ultimateskyblock.perks.honed_yours"
                            : "screen.ultimateskyblock.perks.honed_form",
                    Component.translatable(honedKey + "_name")),
                    honed ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY, font));
            if (!honed) deeds(lines, perk);
        }
        for (final ClientCrew.Line duo : ClientCrew.duoLines(perk)) {
            lines.addAll(wrap(duo.text(), duo.style(), font));
        }
        // Crewmates who also hold this perk.
        final List<String> sharedBy = ClientCrew.holders(perk);
        if (!sharedBy.isEmpty()) {
            lines.addAll(wrap(Component.translatable(
                            "screen.ultimateskyblock.knowledge.shared_by", String.join(", ", sharedBy)),
                    ChatFormatting.AQUA, font));
        }

        final Skill skill = perk.skill();
        final int level = ClientSkills.level(skill);
        final int tierLevel = ClientSkills.level(perk);
        final Perk held = ClientSkills.inTier(skill, ClientSkills.tier(perk));
        final Component status;
        ChatFormatting style = ChatFormatting.DARK_GRAY;
        // The status is chosen in this order: held, picked but resting, later, pickable, oath tier
        // of an unfavoured skill, level too low, and otherwise another perk holds the tier.
        if (ClientSkills.has(perk)) {
            status = Component.translatable("screen.ultimateskyblock.perks.yours");
            style = ChatFormatting.GOLD;
        } else if (ClientSkills.picked(perk)) {
            status = Component.translatable("screen.ultimateskyblock.perks.resting",
                    skill.displayName(), tierLevel);
        } else if (HunterTier.later(perk)) {
            status = Component.translatable("screen.ultimateskyblock.perks.later");
        } else if (ClientSkills.mayPick(perk)) {
            // A pickable perk says confirm when selected, says free when its tier already holds a
            // perk, and asks for a click otherwise.
            status = perk == selected
                    ? Component.translatable("screen.ultimateskyblock.perks.confirm", perk.displayName())
                    : held != null
                    ? Component.translatable("screen.ultimateskyblock.perks.free")
                    : Component.translatable("screen.ultimateskyblock.perks.click");
            style = ChatFormatting.GREEN;
        } else if (ClientSkills.tier(perk) == Perk.Tier.OATH && ClientSkills.favoured() != skill) {
            final Oath oath = oathOf(skill);
            // With no favoured skill the line names no oath; otherwise it names the oath that
            // favours this skill, or the skill itself when no oath does.
            status = ClientSkills.favoured() == null
                    ? Component.translatable("screen.ultimateskyblock.perks.oath_none", tierLevel)
                    : Component.translatable("screen.ultimateskyblock.perks.oath_only",
                    oath == null ? skill.displayName() : oath.displayName(), tierLevel);
        } else if (level < tierLevel) {
            status = Component.translatable("screen.ultimateskyblock.perks.opens",
                    skill.displayName(), tierLevel);
        } else {
            status = Component.translatable("screen.ultimateskyblock.perks.other",
                    held == null ? Component.empty() : held.displayName(),
                    ClientSkills.rules().rechooseLevels());
        }
        lines.addAll(wrap(status, style, font));

        // Taken toggleable perks say whether they are switched on.
        if (ClientSkills.has(perk) && PerkToggles.toggleable(perk)) {
            // The line is gray when off differs from optIn, and green otherwise: off with optIn
            // false gives gray, and off with optIn true gives green.
            final boolean off = ClientSkills.off(perk);
            lines.addAll(wrap(Component.translatable(
                            PerkToggles.switchLine(perk, off)),
                    off != PerkToggles.optIn(perk) ? ChatFormatting.GRAY : ChatFormatting.GREEN, font));
        }
        return lines;
    }

    /** The deeds a perk asks for; an oath-tier perk reads its oath's deed lines.
     *  Counts show only once the perk is picked. */
    private void deeds(final List<Component> lines, final Perk perk) {
        // An oath-tier perk whose skill some oath favours reads that oath's deed keys, and any
        // other perk reads its own. A deed with no key is skipped, and counts are clamped to their
        // targets.
        final boolean picked = ClientSkills.picked(perk);
        final Oath oath = perk.tier() == Perk.Tier.OATH ? oathOf(perk.skill()) : null;
        for (int i = 0; i < PerkDeeds.count(perk); i++) {
            final String key = oath != null
                    ? "oath.ultimateskyblock." + oath.id() + ".deed." + i
                    : "perk.ultimateskyblock." + perk.id() + ".deed." + i;
            if (Language.getInstance().has(key)) {
                final int target = PerkDeeds.target(perk, i);
                final int count = Math.min(target, ClientSkills.deed(perk, i));
                Component line = picked
                        ? Component.translatable("screen.ultimateskyblock.perks.deed",
                                Component.translatable(key), count, target)
                        : Component.translatable("screen.ultimateskyblock.perks.deed_plain",
                                Component.translatable(key));
                lines.addAll(wrap(line, !picked ? ChatFormatting.DARK_GRAY
                        : count >= target ? ChatFormatting.GREEN : ChatFormatting.GRAY, font));
            }
        }
    }

    private void describe(final List<Component> lines, final Component description, final Component wins) {
        // The description in gray, then the wins line in dark aqua, both wrapped to 200px.
        lines.addAll(wrap(description, ChatFormatting.GRAY, font));
        lines.addAll(wrap(Component.translatable("screen.ultimateskyblock.perks.wins", wins),
                ChatFormatting.DARK_AQUA, font));
    }

    private static @Nullable Oath oathOf(final Skill skill) {
        // Returns the first oath in declaration order that favours the skill, or null when none
        // does.
        for (final Oath oath : Oath.values()) {
            if (oath.favoured() == skill) return oath;
        }
        return null;
    }

    /** Splits text into 200px lines, each as plain text in one style. */
    private static List<Component> wrap(final Component text, final ChatFormatting style, final Font font) {
        final List<Component> out = new ArrayList<>();
        for (final FormattedCharSequence line : font.split(text, 200)) {
            // Flattening each line to plain text drops its inner styles, so the whole line takes
            // the one style given.
            out.add(Component.literal(toString(line)).withStyle(style));
        }
        return out;
    }

    private static String toString(final FormattedCharSequence line) {
        final StringBuilder out = new StringBuilder();
        // Returning true keeps the visitor going to the end of the line.
        line.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /**
     * The mastery rank is shown as a roman numeral.
     */
    private static Component masteryWords(final Skill skill) {
        return Component.translatable("screen.ultimateskyblock.knowledge.mastery",
                ClientMastery.roman(ClientMastery.rank(skill)));
    }

    // -- Focus grid --------------------------------------------------------------

    private Cell tabCell(final Tab t) {
        // A tab cell runs showTab and carries no tooltip.
        final int tabY = top() - TAB_H + 2;
        final Component state = Component.translatable(t == tab
                ? "accessibility.ultimateskyblock.state.tab_open"
                : "accessibility.ultimateskyblock.state.tab_enter");
        return new Cell(Component.translatable("accessibility.ultimateskyblock.tab",
                Component.translatable(t.key), state),
                tabX(t), tabY, TAB_W, TAB_H, () -> showTab(t), null);
    }

    /** A skill row's narration: picks due and mastery rank, or that it opens
     *  the perks. */
    private Cell skillCell(final Skill skill, final int index) {
        final int level = ClientSkills.level(skill);
        Component detail = Component.empty();
        if (ClientSkills.pending(skill) > 0) {
            detail = Component.translatable("accessibility.ultimateskyblock.state.picks_due",
                    ClientSkills.pending(skill));
        }
        if (level >= ClientSkills.cap(skill) && ClientMastery.rank(skill) > 0) {
            // A cost of 0 or less is spoken as the top rank; otherwise the rank is spoken with
            // progress into the cost.
            final Component rank = ClientMastery.cost(skill) <= 0
                    ? Component.translatable("accessibility.ultimateskyblock.state.mastery_top",
                            ClientMastery.roman(ClientMastery.rank(skill)))
                    : Component.translatable("accessibility.ultimateskyblock.state.mastery",
                            ClientMastery.roman(ClientMastery.rank(skill)),
                            String.format(Locale.ROOT, "%,d", ClientMastery.into(skill)),
                            String.format(Locale.ROOT, "%,d", ClientMastery.cost(skill)));
            // Picks due and the mastery rank are joined with a comma, and the open-perks line is
            // used only when both are absent.
            detail = detail.getString().isEmpty() ? rank
                    : detail.copy().append(", ").append(rank);
        }
        if (detail.getString().isEmpty()) {
            detail = Component.translatable("accessibility.ultimateskyblock.state.open_perks");
        }
        final int x = left() + 6;
        // The same band that skillAt hit-tests, so the focus ring and the hover plate line up.
        final int y = top() + SKILLS_Y + index * ROW - 3;
        return new Cell(Component.translatable("accessibility.ultimateskyblock.skill",
                skill.displayName(), level, detail), x, y, W - 12, ROW - 2,
                () -> openSkill(skill), () -> perkLines(skill, font));
    }

    private Cell iconCell(final Skill skill) {
        // The icon says whether its skill is the page shown, and adds the picks owed.
        final Component state = Component.translatable(skill == page
                ? "accessibility.ultimateskyblock.state.showing"
                : "accessibility.ultimateskyblock.state.show");
        Component said = Component.translatable("accessibility.ultimateskyblock.icon",
                skill.displayName(), state);
        if (ClientSkills.pending(skill) > 0) {
            said = said.copy().append(", ").append(Component.translatable(
                    "accessibility.ultimateskyblock.state.picks_due", ClientSkills.pending(skill)));
        }
        return new Cell(said, left() + 6, iconY(skill), ICON_STEP, ICON_STEP - 2,
                () -> turnTo(skill), null);
    }

    /** A chip's narration: its name and its state. */
    private Component chipWords(final Perk perk) {
        final Component state;
        // The states are tested in this order: selected, held (off, toggleable, or plain),
        // resting, available, later, locked, closed. firstOpenChip finds chips by the available
        // and selected words.
        if (perk == selected) {
            state = Component.translatable("accessibility.ultimateskyblock.state.selected");
        } else if (ClientSkills.has(perk)) {
            final boolean off = PerkToggles.dimmed(perk, ClientSkills.off(perk));
            state = Component.translatable(
                    off ? "accessibility.ultimateskyblock.state.taken_off"
                            : PerkToggles.toggleable(perk)
                            ? "accessibility.ultimateskyblock.state.taken_toggle"
                            : "accessibility.ultimateskyblock.state.taken");
        } else if (ClientSkills.picked(perk)) {
            state = Component.translatable("accessibility.ultimateskyblock.state.resting");
        } else if (ClientSkills.mayPick(perk)) {
            state = Component.translatable("accessibility.ultimateskyblock.state.available");
        } else if (HunterTier.later(perk)) {
            state = Component.translatable("accessibility.ultimateskyblock.state.later");
        } else if (locked(perk)) {
            state = Component.translatable("accessibility.ultimateskyblock.state.locked",
                    ClientSkills.level(perk));
        } else {
            state = Component.translatable("accessibility.ultimateskyblock.state.closed");
        }
        return Component.translatable("accessibility.ultimateskyblock.chip", perk.displayName(), state);
    }

    /** The focusable cells by row, cached until something changes. */
    public List<List<Cell>> focusCells() {
        // Callers share this list, so cached cells carry the positions and narration of the moment
        // it was built.
        if (cellsCache == null) {
            cellsCache = buildCells();
        }
        return cellsCache;
    }

    private List<List<Cell>> buildCells() {
        // Row 0 is always the tab plates. Options adds pairs of items, Knowledge adds its own
        // rows, and inactive skills add nothing more. Skills adds the oath row, then one row per
        // skill, which is what the focusRow - 2 mapping in skills() relies on. Perks adds the
        // icons, then tier rows, the capstone and the knack.
        final List<List<Cell>> rows = new ArrayList<>();
        final List<Cell> tabs = new ArrayList<>();
        for (final Tab t : Tab.values()) tabs.add(tabCell(t));
        rows.add(tabs);
        if (tab == Tab.OPTIONS) {
            // optionItems is refreshed here and only here.
            optionItems = OptionsView.items();
            // Two options per row.
            for (int i = 0; i < optionItems.size(); i += 2) {
                // Five items give the rows [0, 1], [2, 3] and [4].
                final List<Cell> row = new ArrayList<>();
                for (int k = i; k < Math.min(i + 2, optionItems.size()); k++) {
                    final OptionsView.Item item = optionItems.get(k);
                    row.add(new Cell(item.narration(), OptionsView.cellX(k, gridLeft()),
                            OptionsView.cellY(k, gridTop()), OptionsView.CELL_W, OptionsView.CELL_H,
                            item.action(), () -> List.of(item.title(), item.tip())));
                }
                rows.add(row);
            }
            return rows;
        }
        if (tab == Tab.KNOWLEDGE) {
            rows.addAll(knowledge.cells(font, viewLeft(), top(), VIEW_H));
            return rows;
        }
        if (!ClientSkills.active()) {
            return rows;
        }
        if (tab == Tab.SKILLS) {
            rows.add(List.of(oathCell()));
            for (final Skill skill : Skill.values()) {
                rows.add(List.of(skillCell(skill, skill.ordinal())));
            }
            return rows;
        }
        if (tab != Tab.PERKS) {
            return rows;
        }
        // The stone state is refreshed first so that mayRechoose decides correctly which plates
        // become cells.
        checkStone();
        final List<Cell> icons = new ArrayList<>();
        for (final Skill skill : Skill.values()) icons.add(iconCell(skill));
        rows.add(icons);

        final int level = ClientSkills.level(page);
        for (final Perk.Tier tier : Perk.Tier.values()) {
            final List<Perk> row = ClientSkills.perksIn(page, tier);
            // Empty tiers get no row, so on the Perks tab a focus row number is not tied to a
            // fixed tier.
            if (row.isEmpty()) continue;
            final int y = rowY(tier);
            final List<Cell> cells = new ArrayList<>();
            // A rechoosable plate leads its row, ahead of the chips.
            if (mayRechoose(tier)) {
                // The level plate is the rechoose button; its narration says
                // whether it is armed.
                final Perk held = ClientSkills.inTier(page, tier);
                final Component state = tier == armed
                        ? Component.translatable("accessibility.ultimateskyblock.state.rechoose_armed",
                        held == null ? Component.empty() : held.displayName())
                        : Component.translatable("accessibility.ultimateskyblock.state.rechoose");
                cells.add(new Cell(Component.translatable("accessibility.ultimateskyblock.tier",
                        tier.displayName(), ClientSkills.tierLevel(tier), state),
                        contentX(), y, LEVEL_W - 2, CHIP_H, () -> activateTier(tier), null));
            }
            final List<PerkLayout.Slot> slots =
                    PerkLayout.slots(row.stream().map(Perk::lane).toList());
            for (int i = 0; i < row.size(); i++) {
                final Perk perk = row.get(i);
                final int[] span = PerkLayout.span(slots.get(i), ROW_W, CHIP_GAP);
                // The alternate action opens the perk's notes.
                cells.add(new Cell(chipWords(perk),
                        chipX(Perk.Lane.HAND) + span[0], y, span[1], CHIP_H,
                        () -> activatePerk(perk), () -> perkTooltip(perk), () -> openNotes(perk)));
            }
            rows.add(cells);
        }

        final Capstone capstone = Capstone.of(page);
        final boolean open = level >= ClientSkills.capstoneLevel();
        final Component capState = open
                ? Component.translatable("accessibility.ultimateskyblock.state.charges",
                ClientSkills.charges(page), ClientSkills.maxCharges(page))
                : Component.translatable("accessibility.ultimateskyblock.state.needs_level",
                ClientSkills.capstoneLevel());
        final int bx = chipX(Perk.Lane.HAND);
        // The capstone cell has no action and no tip; Enter only speaks it.
        rows.add(List.of(new Cell(Component.translatable("accessibility.ultimateskyblock.capstone",
                capstone.displayName(), capState),
                bx, top() + CAPSTONE_Y, chipX(Perk.Lane.WORKS) + CHIP_W - bx, CHIP_H - 7, null, null)));

        final Knack knack = Knack.of(page);
        final Component knackState = ClientSkills.hasKnack(knack)
                ? Component.translatable("accessibility.ultimateskyblock.state.taken")
                : Component.translatable("accessibility.ultimateskyblock.state.needs_level",
                ClientSkills.rules().knackLevel());
        final Component knackLine = Component.translatable(
                "screen.ultimateskyblock.perks.knack", ClientSkills.rules().knackLevel())
                .append(": ").append(knack.displayName());
        // The knack cell is as wide as the whole line, not cut to the room left, and starts 1px
        // above the text.
        rows.add(List.of(new Cell(Component.translatable("accessibility.ultimateskyblock.knack",
                knack.displayName(), knackState),
                contentX(), top() + FOOTER_Y - 1, font.width(knackLine), 10, null, null)));
        return rows;
    }

    private FocusGrid grid(final List<List<Cell>> rows) {
        // The grid is rebuilt from the row lengths on each call, and the stored position is
        // restored into it.
        final FocusGrid grid = new FocusGrid(rows.stream().mapToInt(List::size).toArray());
        grid.moveTo(focusRow, focusCol);
        return grid;
    }

    public @Nullable Cell focusedCell() {
        final List<List<Cell>> rows = focusCells();
        final FocusGrid.Pos pos = grid(rows).pos();
        // A negative row means nothing is focused, so there is no cell.
        return pos.row() < 0 ? null : rows.get(pos.row()).get(pos.col());
    }

    public Component narrated() {
        return narrated;
    }

    private void narrate(final @Nullable Cell cell) {
        // Stores the narration for narrated() and speaks it at once.
        if (cell == null) return;
        narrated = cell.narration();
        minecraft.getNarrator().saySystemNow(cell.narration());
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Keys are tried in order: Enter or the notes key, Escape with a pending choice, Up or
        // Down at a Knowledge scroll edge, the movement keys, and then the default handling, which
        // closes on Escape.
        final List<List<Cell>> rows = focusCells();
        final FocusGrid grid = grid(rows);
        final int key = event.key();
        final boolean notesKey = tab == Tab.PERKS && UltimateSkyblockClient.NOTES.matches(event);

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || notesKey) {
            final FocusGrid.Pos pos = grid.pos();
            // With nothing focused, Enter goes to the default handling.
            if (pos.row() < 0) return super.keyPressed(event);
            focusShown = true;
            final Cell cell = rows.get(pos.row()).get(pos.col());
            // Shift+Enter or the notes key runs the cell's alternate action.
            if ((notesKey || event.hasShiftDown()) && cell.alt() != null) {
                // Shift+Enter or the notes key runs the alternate action first; on a cell without
                // one, the notes key goes to the default handling.
                cell.alt().run();
                return true;
            }
            if (notesKey) return super.keyPressed(event);
            if (cell.action() != null) {
                cell.action().run();
            }
            // The action may change the rows, for example when a tab switch sets focus to row 0 on
            // the new plate, so the cells are rebuilt and the stored focus is re-seated before the
            // new cell is spoken.
            cellsCache = null;
            final List<List<Cell>> after = focusCells();
            final FocusGrid next = grid(after);
            keep(next);
            narrate(next.pos().row() < 0 ? null
                    : after.get(next.pos().row()).get(next.pos().col()));
            return true;
        }
        // Escape backs out of a pending choice before closing.
        if (key == GLFW.GLFW_KEY_ESCAPE && (selected != null || armed != null)) {
            selected = null;
            armed = null;
            cellsCache = null;
            focusShown = true;
            narrate(focusedCell());
            return true;
        }

        // On Knowledge, Up or Down first goes to the view; when it scrolls instead of moving
        // focus, the cells are rebuilt and the same spot is spoken again.
        if (tab == Tab.KNOWLEDGE && (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP)
                && knowledge.scrollEdge(focusedCell(), key == GLFW.GLFW_KEY_DOWN ? 1 : -1, VIEW_H)) {
            cellsCache = null;
            focusShown = true;
            narrate(focusedCell());
            return true;
        }
        // Tab and Shift+Tab step through cells in reading order, and the arrows move within the
        // grid; any other key is not a move.
        boolean moved = true;
        if (key == GLFW.GLFW_KEY_TAB) {
            if (event.hasShiftDown()) grid.previous();
            else grid.next();
        }
        else if (key == GLFW.GLFW_KEY_LEFT) grid.left();
        else if (key == GLFW.GLFW_KEY_RIGHT) grid.right();
        else if (key == GLFW.GLFW_KEY_UP) grid.up();
        else if (key == GLFW.GLFW_KEY_DOWN) grid.down();
        else moved = false;
        if (!moved) return super.keyPressed(event);
        focusShown = true;
        keep(grid);
        final FocusGrid.Pos pos = grid.pos();
        narrate(pos.row() < 0 ? null : rows.get(pos.row()).get(pos.col()));
        return true;
    }

    private void keep(final FocusGrid grid) {
        // Copies the grid's position into the fields that persist between key presses and redraws.
        focusRow = grid.pos().row();
        focusCol = grid.pos().col();
    }

    /** A double gold outline with light corner brackets around the focused cell. */
    private void focusRing(final GuiGraphicsExtractor graphics) {
        if (!focusShown) return;
        final Cell cell = focusedCell();
        if (cell == null) return;
        final int x = cell.x(), y = cell.y(), w = cell.w(), h = cell.h();
        graphics.outline(x - 1, y - 1, w + 2, h + 2, GOLD);
        graphics.outline(x - 2, y - 2, w + 4, h + 4, GOLD);
        // Each corner of the outer outline gets a bracket with 6px arms, 2px thick.
        final int ox = x - 2, oy = y - 2, ow = w + 4, oh = h + 4, arm = 6;
        graphics.fill(ox, oy, ox + arm, oy + 2, TEXT);
        graphics.fill(ox, oy, ox + 2, oy + arm, TEXT);
        graphics.fill(ox + ow - arm, oy, ox + ow, oy + 2, TEXT);
        graphics.fill(ox + ow - 2, oy, ox + ow, oy + arm, TEXT);
        graphics.fill(ox, oy + oh - 2, ox + arm, oy + oh, TEXT);
        graphics.fill(ox, oy + oh - arm, ox + 2, oy + oh, TEXT);
        graphics.fill(ox + ow - arm, oy + oh - 2, ox + ow, oy + oh, TEXT);
        graphics.fill(ox + ow - 2, oy + oh - arm, ox + ow, oy + oh, TEXT);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // Knowledge takes the wheel first, and the cells are dropped because scrolling moves their
        // positions.
        if (tab == Tab.KNOWLEDGE && knowledge.scrolled(viewLeft(), x, scrollY, VIEW_H)) {
            cellsCache = null;
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }
}
