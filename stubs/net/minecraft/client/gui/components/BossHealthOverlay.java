// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown, and their names drawn.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** Stand-in input: shows a boss bar (as the server's boss event packet would). */
    public void add(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void reset() {
        events.clear();
    }

    /** Draws each bar's name, centred at the top of the screen, one under the other. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 3;
        for (LerpingBossEvent event : events.values()) {
            graphics.centeredText(Minecraft.getInstance().font, event.getName(), graphics.guiWidth() / 2, y, 0xFFFFFFFF);
            y += 19;
        }
    }

    public boolean shouldPlayMusic() {
        for (LerpingBossEvent event : events.values()) if (event.shouldPlayBossMusic()) return true;
        return false;
    }
}
