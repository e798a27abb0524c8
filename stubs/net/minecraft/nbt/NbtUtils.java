// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block states to and from NBT ({Name:"id",Properties:{...}}).
package net.minecraft.nbt;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;
import java.util.Optional;

public final class NbtUtils {
    private NbtUtils() {}

    /**
     * An unreadable property value is skipped silently here, while Minecraft's reader also keeps
     * the state but logs a warning.
     */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        Optional<? extends Holder<Block>> block = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> prop = block.get().value().getStateDefinition().getProperty(key);
            if (prop == null) continue;
            BlockState next = with(state, prop, props.getStringOr(key, ""));
            if (next != null) state = next;
        }
        return state;
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            values.forEach((p, v) -> props.putString(p.getName(), name(p, v)));
            tag.put("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> prop, String value) {
        Optional<T> v = prop.getValue(value);
        return v.isPresent() ? state.setValue(prop, v.get()) : null;
    }
}
