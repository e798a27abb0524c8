package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.ui.Sprites;
import no.garnera.ultimateskyblock.client.ui.TextBoxes;
import no.garnera.ultimateskyblock.client.ui.TextFit;
import no.garnera.ultimateskyblock.network.NotTriedPayload;
import no.garnera.ultimateskyblock.network.OptionsPayload;
import no.garnera.ultimateskyblock.ui.KnowledgeState;
import no.garnera.ultimateskyblock.ui.NotTried;

import org.jspecify.annotations.Nullable;

/**
 * The journal's Not Tried pane: a page of hints for the systems the player has not tried yet. The
 * list comes from the server; nothing here is kept on disk.
 */
public final class NotTriedPane {

    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFD35A;
    private static final int GREEN = 0xFF80FF20;
    private static final int AQUA = 0xFF80D8E0;

    private static final int PAGE_X = 106;
    private static final int PAGE_W = 138;

    /** The server's list, held until the next one arrives or the connection closes. */
    private static List<NotTried.Row> received = List.of();
    /** True once a page has come back; an empty page before that is only not loaded yet. */
    private static boolean heard;
    /** Bumps each time the list changes, so the entry list rebuilds from it. */
    private static int version;

    /** When the open page last asked, and how often. */
    private static long lastRequest;
    private static int requests;
    private static final long RETRY_MS = 1000L;
    private static final int MAX_REQUESTS = 6;

    private final EntryList list = new EntryList();
    private final Map<String, EntryList.Row> rows = new HashMap<>();
    /**
     * Starts at -1 so the first prepare always builds rows, even when version is still 0.
     */
    private int loadedVersion = -1;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NotTriedPayload.TYPE,
                (payload, context) -> accept(payload));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /** Takes the server's list as it arrives. */
    public static void accept(NotTriedPayload payload) {
        // Copied so the payload's list cannot change what the pane shows.
        received = List.copyOf(payload.rows());
        heard = true;
        version++;
    }

    /** Forgets the list and the request count when the connection closes. */
    static void reset() {
        received = List.of();
        heard = false;
        requests = 0;
        // Bumped even on reset, so open panes drop rows from the old connection.
        version++;
    }

    /** The last list the server sent; empty until a page comes back. */
    public static List<NotTried.Row> received() {
        return received;
    }

    /**
     * Asks for the list when the journal opens its Not Tried tab. The request count starts over,
     * and the open page asks again until a page comes back.
     */
    static void request() {
        // Clears the retry budget so each opening of the tab gets the full MAX_REQUESTS tries.
        requests = 0;
        send();
    }

    /** Sends one request if there is a channel. */
    private static void send() {
        // With no channel nothing is sent and the counter is not raised, so retry keeps asking
        // once a channel appears.
        if (ClientPlayNetworking.canSend(OptionsPayload.TYPE)) {
            ClientPlayNetworking.send(new OptionsPayload(OptionsPayload.Action.NOT_TRIED_OPENED));
            lastRequest = System.currentTimeMillis();
            requests++;
        }
    }

    /** Asks again while no page has come back, at most MAX_REQUESTS times and RETRY_MS apart. */
    private static void retry() {
        // Stops after 6 sends or once any page arrives; with RETRY_MS at 1000 the asking lasts
        // about 5 seconds after the first send.
        if (!heard && requests < MAX_REQUESTS
                && System.currentTimeMillis() - lastRequest >= RETRY_MS) {
            send();
        }
    }

    private static Component name(NotTried.Def def) {
        return Component.translatable(def.nameKey());
    }

    // a system that is not open yet says when it opens, never just that it is locked.
    private static Component where(NotTried.Def def, boolean ready) {
        // Locked systems with a tier say which tier opens them; others use a message keyed by the
        // lock name in lower case.
        if (ready || def.lock().isEmpty()) return Component.translatable(def.whereKey());
        if (def.lockTier() > 0) {
            return Component.translatable("knowledge.ultimateskyblock.not_tried.opens_tier", def.lockTier());
        }
        return Component.translatable("knowledge.ultimateskyblock.not_tried.opens."
                + def.lock().toLowerCase(Locale.ROOT));
    }

    private static ItemStack icon(NotTried.Def def) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(def.icon())));
    }

    private void prepare() {
        if (loadedVersion == version) return;
        loadedVersion = version;
        rows.clear();
        var now = received;
        // Rows are keyed by id, so two rows with the same id share one cached row.
        list.load(now.size(), i -> now.get(i).id(),
                i -> rows.computeIfAbsent(now.get(i).id(), id -> row(now.get(i), i, now.size())));
        // A selection the new list no longer holds is dropped, so the page never shows a row that
        // is gone.
        if (list.selected() != null && now.stream().noneMatch(r -> r.id().equals(list.selected()))) {
            list.select(null);
        }
    }

    private EntryList.Row row(NotTried.Row row, int index, int size) {
        // Throws if the server sends an id with no local definition.
        var def = NotTried.def(row.id()).orElseThrow();
        Component name = name(def);
        Component status = row.ready()
                ? Component.translatable("accessibility.ultimateskyblock.knowledge.not_tried_ready",
                        Component.translatable(def.lineKey()), where(def, true))
                : Component.translatable("accessibility.ultimateskyblock.knowledge.not_tried_later",
                        Component.translatable(def.lineKey()), where(def, false));
        // Ready counts as known so the list styles it like known entries; not ready is shown as
        // not yet known.
        return new EntryList.Row(row.id(), name, KnowledgeState.of(row.ready(), row.ready()), icon(def), false,
                Component.translatable("accessibility.ultimateskyblock.knowledge.not_tried_row",
                        name, status, index + 1, size));
    }

    /** Draws the pane and returns what a watched line shows as a tooltip. */
    @Nullable List<Component> extract(GuiGraphicsExtractor graphics, Font font, int left, int top,
                                      int panelH, int bottomReserve, int mouseX, int mouseY) {
        prepare();
        // Retries run from drawing, so they happen only while this pane is drawn.
        retry();
        graphics.text(font, TextFit.line(font,
                        Component.translatable("knowledge.ultimateskyblock.not_tried.title"),
                        236),
                left + 8, top + 9, DIM, false);

        Component rowTip = list.draw(graphics, font, left, top, panelH, mouseX, mouseY);

        int bottom = top + panelH - 8 - bottomReserve;
        int y0 = top + 22;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.PANEL_INSET,
                left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4);

        var row = list.current();
        List<Component> tip = rowTip == null ? null : List.of(rowTip);
        if (row == null) {
            // nothing chosen: the page either waits for the list or says there is nothing left.
            if (heard) {
                TextFit.draw(graphics, font,
                        List.of(Component.translatable("knowledge.ultimateskyblock.not_tried.empty")),
                        List.of(DIM), left + PAGE_X, y0, PAGE_W, bottom, 10);
            }
            return tip;
        }
        var whole = detail(graphics, font, row, left + PAGE_X, y0, bottom);
        if (whole != null && mouseX >= left + PAGE_X - 4 && mouseX < left + PAGE_X + PAGE_W + 4
                && mouseY >= y0 - 3 && mouseY < bottom + 1) {
            tip = whole;
        }
        return tip;
    }

    private @Nullable List<Component> detail(GuiGraphicsExtractor graphics, Font font, EntryList.Row row,
                                             int x, int top, int bottom) {
        var def = NotTried.def(row.key()).orElseThrow();
        // The row's known state stands for ready.
        boolean ready = row.state() == KnowledgeState.KNOWN;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Sprites.CHIP, x, top, 22, 22);
        graphics.item(icon(def), x + 3, top + 3);

        int y = top;
        boolean cut = TextFit.cut(font, row.name(), PAGE_W - 28, 2);
        for (FormattedCharSequence line : TextFit.lines(font, row.name(), PAGE_W - 28, 2)) {
            graphics.text(font, line, x + 26, y + 1, ready ? GOLD : DIM, true);
            y += 10;
        }
        y = Math.max(y, top + 12);

        // the heading is green when the system can be tried now and dim while it waits.
        Component heading = Component.translatable(ready ? "knowledge.ultimateskyblock.not_tried.ready"
                        : "knowledge.ultimateskyblock.not_tried.later");
        graphics.text(font, TextFit.line(font, heading, PAGE_W - 26), x + 26, y, ready ? GREEN : DIM, false);

        List<Component> parts = new ArrayList<>(List.of(
                Component.translatable(def.lineKey()),
                where(def, ready)));
        // The hint line is drawn in plain text and the where-line in aqua; the two colours pair
        // with the two parts by position.
        cut |= TextFit.draw(graphics, font, parts, List.of(TEXT, AQUA), x, top + 28, PAGE_W, bottom, 10);

        if (!cut) return null;
        List<Component> all = new ArrayList<>();
        all.add(row.name());
        all.add(heading);
        all.addAll(parts);
        return TextFit.whole(font, all);
    }

    List<ScreenRectangle> boxes(int left, int top, int panelH, int bottomReserve) {
        prepare();
        List<ScreenRectangle> out = new ArrayList<>(list.boxes(left, top, panelH));
        int bottom = top + panelH - 8 - bottomReserve;
        int y0 = top + 22;
        out.add(TextBoxes.box(left + PAGE_X - 4, y0 - 3, PAGE_W + 8, bottom - y0 + 4));
        return out;
    }

    /** Click and layout hooks the screen shares with the other panes. */
    boolean clicked(int left, int top, int panelH, double mouseX, double mouseY) {
        prepare();
        return list.clicked(left, top, panelH, mouseX, mouseY);
    }

    boolean scrolled(int left, double mouseX, double scrollY) {
        if (list.inList(left, mouseX)) {
            list.scrolled(scrollY);
            return true;
        }
        return false;
    }

    List<SkillsScreen.Cell> cells(int left, int top, int panelH) {
        prepare();
        return list.cells(left, top, panelH);
    }

    EntryList list() { return list; }

    @Nullable String currentId() {
        prepare();
        var row = list.current();
        return row == null ? null : row.key();
    }
}
