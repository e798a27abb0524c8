// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent: a boss bar as the client shows it.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
            boolean darkenScreen, boolean bossMusic, boolean createWorldFog) {
        super(id, name, color, overlay);
        // Progress is set outright here, while Minecraft's class eases the shown value toward it
        // over time.
        setProgress(progress);
        setDarkenScreen(darkenScreen);
        setPlayBossMusic(bossMusic);
        setCreateWorldFog(createWorldFog);
    }
}
