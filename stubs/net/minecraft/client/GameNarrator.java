// Stand-in for Minecraft's net.minecraft.client.GameNarrator: keeps what it was asked to say.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public final List<Component> said = new ArrayList<>();

    /**
     * Only records it; the game's narrator speaks it when narration is on.
     */
    public void saySystemNow(Component message) {
        said.add(message);
    }
}
