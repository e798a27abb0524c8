package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/** Catch grades, stored on item stacks as data components. */
public enum Grade implements StringRepresentable {
    /**
     * The declaration order is the grade index used by FishingRules and byIndex, and keepsake
     * relies on it.
     */
    COMMON(ChatFormatting.WHITE, Rarity.COMMON),
    FINE(ChatFormatting.YELLOW, Rarity.UNCOMMON),
    TROPHY(ChatFormatting.AQUA, Rarity.RARE),
    MYTHIC(ChatFormatting.LIGHT_PURPLE, Rarity.EPIC);

    public static final Codec<Grade> CODEC = StringRepresentable.fromEnum(Grade::values);
    public static final StreamCodec<ByteBuf, Grade> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> Grade.values()[i], Enum::ordinal);

    /** The grade of a graded catch; absent means common. */
    public static final DataComponentType<Grade> COMPONENT = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "grade"),
            DataComponentType.<Grade>builder().persistent(CODEC).networkSynchronized(STREAM_CODEC).build());

    /** The size of a keepsake catch. */
    public static final DataComponentType<Integer> SIZE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "size"),
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, 10000))
                    .networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private final ChatFormatting colour;
    private final Rarity rarity;
    private final String id = name().toLowerCase(Locale.ROOT);

    Grade(final ChatFormatting colour, final Rarity rarity) {
        this.colour = colour;
        this.rarity = rarity;
    }

    /** Registers the tooltip providers for the grade and size components. */
    public static void register() {
        ItemComponentTooltipProviderRegistry.addLast(Grade.COMPONENT,
                value -> (context, consumer, flag, components) -> consumer.accept(value.displayName()));
        ItemComponentTooltipProviderRegistry.addLast(Grade.SIZE,
                value -> (context, consumer, flag, components) -> consumer.accept(
                        Component.translatable("item.ultimateskyblock.fish_size", value).withStyle(ChatFormatting.GRAY)));
    }

    public String id() {
        return id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public Rarity rarity() {
        return rarity;
    }

    /** The grade's accent colour. */
    public ChatFormatting colour() {
        return colour;
    }

    /** The grade's accent as a 0xAARRGGBB value. */
    public int argb() {
        // Always fully opaque; the colour's alpha is set to FF.
        return 0xFF000000 | Style.EMPTY.withColor(colour).getColor().getValue();
    }

    public Component displayName() {
        return Component.translatable("grade.ultimateskyblock." + id).withStyle(colour);
    }

    /** Trophies and mythics are keepsakes: they get a size and lose their food components. */
    public boolean keepsake() {
        return ordinal() >= TROPHY.ordinal();
    }

    /**
     * Applies this grade to a catch: the grade component and rarity, and for keepsakes the size and the removal
     * of the food and consumable components. Common leaves the stack unchanged.
     */
    public ItemStack apply(ItemStack fish, int size) {
        // Common writes no component, which matches of reading an absent component as common.
        if (this == COMMON) {
            return fish;
        }
        fish.set(COMPONENT, this);
        fish.set(DataComponents.RARITY, rarity);
        if (keepsake()) {
            fish.set(SIZE, Math.max(1, size));
            fish.remove(DataComponents.FOOD);
            fish.remove(DataComponents.CONSUMABLE);
        }
        return fish;
    }

    public static Grade of(ItemStack stack) {
        Grade grade = stack.get(COMPONENT);
        return grade == null ? COMMON : grade;
    }

    public static Grade byIndex(int index) {
        // Clamps out-of-range indices to COMMON or MYTHIC instead of throwing.
        return Grade.values()[Math.max(0, Math.min(Grade.values().length - 1, index))];
    }
}
