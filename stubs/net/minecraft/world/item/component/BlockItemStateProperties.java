// Stand-in for Minecraft's net.minecraft.world.item.component.BlockItemStateProperties: block state values a placed item sets.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    /** The property names and their values' names: {"honey_level": "5"}. */
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    /** These properties plus the given property's value in the state. */
    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState state) {
        Map<String, String> out = new LinkedHashMap<>(properties);
        out.put(property.getName(), property.getName(state.getValue(property)));
        return new BlockItemStateProperties(Map.copyOf(out));
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
