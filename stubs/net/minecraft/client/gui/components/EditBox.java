// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field that takes typed text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Replaces the selection (or inserts at the cursor) with {@code text}, within the length limit. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        // Inserted text is not stripped of characters such as § or control codes, unlike the
        // game's field, which filters them first. Here only charTyped rejects them.
        String add = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, from) + add + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = from + add.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
    }

    public void setResponder(@Nullable Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextShadow(boolean shadow) { this.textShadow = shadow; }
    public void setHint(Component hint) { this.hint = hint; }
    public int getCursorPosition() { return cursorPos; }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
        if (!select) highlightPos = cursorPos;
    }

    public void moveCursorToStart(boolean select) {
        cursorPos = 0;
        if (!select) highlightPos = 0;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127 || cp == '§') return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case 259 -> { // backspace
                if (cursorPos != highlightPos) insertText("");
                else if (cursorPos > 0) { highlightPos = cursorPos - 1; insertText(""); }
            }
            case 261 -> { // delete
                if (cursorPos != highlightPos) insertText("");
                else if (cursorPos < value.length()) { highlightPos = cursorPos + 1; insertText(""); }
            }
            case 263 -> { setCursorPosition(cursorPos - 1); if (!event.hasShiftDown()) highlightPos = cursorPos; }
            case 262 -> { setCursorPosition(cursorPos + 1); if (!event.hasShiftDown()) highlightPos = cursorPos; }
            case 268 -> moveCursorToStart(event.hasShiftDown());
            case 269 -> moveCursorToEnd(event.hasShiftDown());
            // Only backspace, delete, left, right, home and end are handled. Select-all, clipboard
            // keys and word jumps, which the game's field takes, return false.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        // The column comes from a fixed character width, ignoring real glyph widths and the
        // horizontal scroll the game's field keeps.
        int at = (int) ((event.x() - getX() - (bordered ? 4 : 0)) / Font.CHAR_WIDTH);
        setCursorPosition(at);
        highlightPos = cursorPos;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text or hint is drawn, with no border, cursor, selection or scrolling.
        // textColor is used even when not editable, where the game uses a separate uneditable
        // colour.
        int tx = getX() + (bordered ? 4 : 0);
        int ty = getY() + (bordered ? (getHeight() - 8) / 2 : 0);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, tx, ty, 0xFF808080, textShadow);
        } else {
            graphics.text(font, value, tx, ty, textColor, textShadow);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
