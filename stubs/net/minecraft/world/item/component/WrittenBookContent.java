// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: title, author and pages of a book.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
        List<Filterable<Component>> pages, boolean resolved) {
    public static final WrittenBookContent EMPTY = new WrittenBookContent(Filterable.passThrough(""), "", 0, List.of(), true);

    public List<Component> getPages(boolean filtered) {
        return pages.stream().map(p -> (Component) p.get(filtered)).toList();
    }

    public WrittenBookContent withReplacedPages(List<Filterable<Component>> newPages) {
        return new WrittenBookContent(title, author, generation, List.copyOf(newPages), true);
    }
}
