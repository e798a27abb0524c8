// Stand-in for Minecraft's net.minecraft.world.level.block.entity.PotDecorations: the four sides of a decorated pot.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

public record PotDecorations(Optional<ItemStackTemplate> back, Optional<ItemStackTemplate> left,
        Optional<ItemStackTemplate> right, Optional<ItemStackTemplate> front) {
    public static final PotDecorations EMPTY = new PotDecorations(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    /** The sides' item ids in order (back, left, right, front), a plain side written as a brick and read back plain. */
    public static final Codec<PotDecorations> CODEC = BuiltInRegistries.ITEM.byNameCodec().listOf().xmap(
            items -> new PotDecorations(side(items, 0), side(items, 1), side(items, 2), side(items, 3)),
            pot -> Stream.of(pot.back, pot.left, pot.right, pot.front).map(side -> side.map(t -> t.item().value()).orElse(Items.BRICK)).toList());

    private static Optional<ItemStackTemplate> side(List<Item> items, int i) {
        return i < items.size() && items.get(i) != Items.BRICK ? Optional.of(new ItemStackTemplate(items.get(i))) : Optional.empty();
    }
}
