// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: the HUD's elements in draw order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    /** One HUD element; vanilla ones have no element of their own here (they only mark a place). */
    public record Entry(Identifier id, HudElement element) {}

    /**
     * Only three vanilla places exist in this stub. Fabric API marks every vanilla HUD element, so
     * an id missing here puts the element at the end.
     */
    private static final List<Entry> ORDER = new ArrayList<>(List.of(
            new Entry(VanillaHudElements.CROSSHAIR, null),
            new Entry(VanillaHudElements.HOTBAR, null),
            new Entry(VanillaHudElements.BOSS_BAR, null)));

    /** Adds the element right after the one with id {@code after}; at the end if that one is not there. */
    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        for (Entry e : ORDER) {
            if (e.id().equals(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        }
        int at = ORDER.size();
        for (int i = 0; i < ORDER.size(); i++) {
            if (ORDER.get(i).id().equals(after)) { at = i + 1; break; }
        }
        ORDER.add(at, new Entry(id, element));
    }

    /** Every element in draw order. */
    public static synchronized List<Entry> elements() {
        return List.copyOf(ORDER);
    }
}
