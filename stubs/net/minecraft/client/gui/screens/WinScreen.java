// Stand-in for Minecraft's net.minecraft.client.gui.screens.WinScreen: the end poem and credits, as lines of text.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class WinScreen extends Screen {
    private final boolean poem;
    private final Runnable onFinished;
    private final List<String> lines = new ArrayList<>();

    public WinScreen(boolean poem, Runnable onFinished) {
        super(Component.empty());
        this.poem = poem;
        this.onFinished = onFinished;
    }

    @Override
    protected void init() {
        if (lines.isEmpty() && poem) {
            // No poem or credits text is loaded from the game's resources here, unlike Minecraft's
            // screen.
            addPoemFile(new StringReader(""));
        }
    }

    private void addPoemFile(Reader reader) {
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) addPoemLines(line);
        } catch (IOException ignored) {
            // nothing to read
        }
    }

    private void addPoemLines(String text) {
        lines.addAll(List.of(text.split("\n", -1)));
    }

    private void addEmptyLine() {
        lines.add("");
    }

    /** The poem and credits lines, in order. */
    public List<String> lines() {
        return lines;
    }

    @Override
    public void onClose() {
        onFinished.run();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int y = 0;
        for (String line : lines) {
            // Lines are drawn in place here, while Minecraft's screen scrolls them up over time.
            graphics.text(font, line, width / 2 - 128, y, 0xFFFFFFFF);
            y += 12;
        }
    }
}
