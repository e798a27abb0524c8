// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: how much a food feeds.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Negative nutrition decodes in this stub; Minecraft's codec rejects it.
 */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    /** {"nutrition", "saturation", "can_always_eat"}, as an item's food component is kept. */
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat))
            .apply(i, FoodProperties::new));

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float modifier) {
            this.saturationModifier = modifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat);
        }
    }
}
