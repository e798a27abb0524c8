// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the extra tooltip lines of a stack.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> out = new ArrayList<>(lines);
        out.add(line);
        return new ItemLore(out);
    }
}
