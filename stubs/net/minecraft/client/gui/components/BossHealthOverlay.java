// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the boss bars shown, and their names drawn.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** The server's boss-event packet: a bar shows (a new one, or one already shown as it now is), or goes. */
    public void update(ClientboundBossEventPacket packet) {
        // Each update replaces the bar outright, so its progress jumps instead of easing as the
        // game's does.
        if (packet.name() == null) events.remove(packet.id());
        else events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.name(), packet.progress(), packet.color(),
                packet.overlay(), packet.darkenScreen(), packet.playMusic(), packet.createWorldFog()));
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
