// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: an immutable item, count and component patch.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;

public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) implements ItemInstance {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack,
            ItemStackTemplate::create);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).mapStream(b -> b);

    public ItemStackTemplate(Item item) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), 1, DataComponentPatch.EMPTY);
    }

    public ItemStackTemplate(Item item, int count) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), count, DataComponentPatch.EMPTY);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        return fromNonEmptyStack(stack, stack.getCount());
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack, int count) {
        if (stack.isEmpty()) throw new IllegalArgumentException("empty stack");
        return new ItemStackTemplate(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()), count, stack.getComponentsPatch());
    }

    public ItemStackTemplate withCount(int count) {
        return new ItemStackTemplate(item, count, components);
    }

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }

    @Override
    public boolean is(Item item) {
        return this.item.value() == item;
    }

    @Override
    public boolean is(TagKey<Item> tag) {
        return item.value().is(tag);
    }
}
