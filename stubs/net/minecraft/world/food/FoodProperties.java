// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: how much a food feeds.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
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
