package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipProvider;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * Hearty food: extra saturation baked into the food component, with a
 * tooltip line showing the bonus.
 *
 * <p>The bonus is data on the stack, so it travels with the item wherever
 * it goes.
 */
public final class Hearty {

    /** The baked bonus, carried as a data component that adds its own tooltip line. */
    public record Bonus(int saturation) implements TooltipProvider {
        /**
         * Saved as a bare integer, so the stored form is just the bonus number.
         */
        static final Codec<Bonus> CODEC = Codec.INT.xmap(Bonus::new, Bonus::saturation);
        static final StreamCodec<ByteBuf, Bonus> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Bonus::new, Bonus::saturation);

        @Override
        public void addToTooltip(Item.TooltipContext context, Consumer<Component> lines,
                TooltipFlag flag, DataComponentGetter components) {
            // The line shows the baked bonus, not the current config value.
            lines.accept(Component.translatable("item.ultimateskyblock.hearty", saturation)
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Registered in a static initializer, so it exists once this class is loaded.
     */
    public static final DataComponentType<Bonus> HEARTY = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hearty"),
            DataComponentType.<Bonus>builder().persistent(Bonus.CODEC)
                    .networkSynchronized(Bonus.STREAM_CODEC).build());

    private Hearty() {}

    public static void register() {
        // Without this the Bonus tooltip line would not be shown.
        ItemComponentTooltipProviderRegistry.addLast(HEARTY);
    }

    public static boolean is(ItemStack stack) {
        return stack.has(HEARTY);
    }

    /** Bake the bonus onto a stack, straight from the item's own food
     *  data. A no-op when the configured bonus is off, the item isn't food,
     *  or it is already Hearty. */
    public static ItemStack make(ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        int bonus = SkyblockConfig.get().heartySaturation;
        // A stack that is already Hearty is returned unchanged, so bonuses never stack.
        if (food == null || bonus <= 0 || stack.has(HEARTY)) return stack;
        // The bonus adds to the food's own saturation: 1.2 with a bonus of 2 becomes 3.2.
        // Nutrition and canAlwaysEat are kept; other food fields are not carried over.
        stack.set(DataComponents.FOOD, new FoodProperties(
                food.nutrition(), food.saturation() + bonus, food.canAlwaysEat()));
        // The stack is changed in place and also returned.
        stack.set(HEARTY, new Bonus(bonus));
        return stack;
    }
}
