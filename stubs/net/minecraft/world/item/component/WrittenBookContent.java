// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: title, author and pages of a book.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.network.Filterable;

/**
 * Title and generation take any value here; the game's codec limits the title to 32 characters and
 * generation to 0 to 3.
 */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
        List<Filterable<Component>> pages, boolean resolved) {
    public static final WrittenBookContent EMPTY = new WrittenBookContent(Filterable.passThrough(""), "", 0, List.of(), true);
    /** {"title", "author", "generation", "pages", "resolved"}, as a written book's component is kept. */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Filterable.codec(Codec.STRING).fieldOf("title").forGetter(WrittenBookContent::title),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Filterable.codec(ComponentSerialization.CODEC).listOf().optionalFieldOf("pages", List.of()).forGetter(WrittenBookContent::pages),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved))
            .apply(i, WrittenBookContent::new));

    public List<Component> getPages(boolean filtered) {
        return pages.stream().map(p -> (Component) p.get(filtered)).toList();
    }

    public WrittenBookContent withReplacedPages(List<Filterable<Component>> newPages) {
        return new WrittenBookContent(title, author, generation, List.copyOf(newPages), true);
    }
}
