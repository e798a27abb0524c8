// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: GUI drawing that keeps the text,
// items, filled rectangles and tooltips drawn on it so what a screen or HUD shows can be read; other shapes and
// sprites draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.ClientHooks;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One piece of text drawn, at its screen position (after the pose's transform). */
    public record Drawn(String text, int x, int y, int color) {}

    /** One item drawn. */
    public record DrawnItem(ItemStack stack, int x, int y) {}

    /** One rectangle filled, at its screen position. */
    public record Filled(int x0, int y0, int x1, int y1, int color) {}

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<Filled> fills = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    /** Everything written so far, in order. */
    public List<Drawn> drawn() { return texts; }

    /** The strings written so far, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : texts) out.add(d.text());
        return out;
    }

    /** All text written, one piece per line. */
    public String allText() { return String.join("\n", texts()); }

    public List<DrawnItem> items() { return items; }

    /** The rectangles filled so far, in order. */
    public List<Filled> fills() { return fills; }

    /** The lines of the tooltip set for the next frame (the last one set wins). */
    public List<String> tooltip() { return tooltip; }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private void record(String text, int x, int y, int color) {
        if (text == null) return;
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        texts.add(new Drawn(text, Math.round(at.x), Math.round(at.y), color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record(text, x, y, color); }
    public void text(Font font, String text, int x, int y, int color) { record(text, x, y, color); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { record(text.getString(), x, y, color); }
    public void text(Font font, Component text, int x, int y, int color) { record(text.getString(), x, y, color); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { record(plain(text), x, y, color); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { record(plain(text), x, y, color); }

    public void centeredText(Font font, String text, int x, int y, int color) { record(text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { record(text.getString(), x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { record(plain(text), x - font.width(text) / 2, y, color); }

    /**
     * Corners are recorded as given after the transform, not swapped into order as the game's fill
     * does, so a rectangle drawn right to left keeps x0 greater than x1.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f from = pose.transformPosition(new Vector2f(x0, y0)), to = pose.transformPosition(new Vector2f(x1, y1));
        fills.add(new Filled(Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y), color));
    }
    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) { fill(x0, y0, x1, y1, color); }
    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void hLine(int x0, int x1, int y, int color) {}
    public void vLine(int x, int y0, int y1, int color) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {}

    public void item(ItemStack stack, int x, int y) { recordItem(stack, x, y); }
    public void fakeItem(ItemStack stack, int x, int y) { recordItem(stack, x, y); }

    private void recordItem(ItemStack stack, int x, int y) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        items.add(new DrawnItem(stack, Math.round(at.x), Math.round(at.y)));
    }
    /**
     * With no count given, no count text is recorded, where the game draws the stack size whenever
     * it is not one. Durability bars and cooldown overlays are not drawn in either overload.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { itemDecorations(font, stack, x, y, null); }

    /** The count given (if any), then the marks Fabric's item decoration callback adds. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) {
        if (stack.isEmpty()) return;
        if (count != null) record(count, x, y, 0xFFFFFFFF);
        ClientHooks.get().extractItemDecorations(this, font, stack, x, y);
    }

    /**
     * Nothing is clipped. Text, items and fills drawn outside the area are still recorded, where
     * the game cuts them off.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}

    /**
     * Only the text is kept. Font and position are ignored, and nothing is drawn later in the
     * frame as the game does.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip.clear();
        tooltip.add(text.getString());
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip.clear();
        tooltip.add(text.getString());
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        tooltip.clear();
        for (FormattedCharSequence line : lines) tooltip.add(plain(line));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(lines, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip.clear();
        for (Component line : lines) tooltip.add(line.getString());
    }
}
