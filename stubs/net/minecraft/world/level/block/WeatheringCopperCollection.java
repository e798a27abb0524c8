// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopperCollection: a copper block in its four weathering stages, plain and waxed.
package net.minecraft.world.level.block;

import java.util.List;

public record WeatheringCopperCollection<T>(Stages<T> weathering, Stages<T> waxed) {
    /** One value per weathering stage. */
    public record Stages<T>(T unaffected, T exposed, T weathered, T oxidized) {
        public T pick(WeatheringCopper.WeatherState state) {
            return switch (state) {
                case UNAFFECTED -> unaffected;
                case EXPOSED -> exposed;
                case WEATHERED -> weathered;
                case OXIDIZED -> oxidized;
            };
        }

        public List<T> asList() {
            return List.of(unaffected, exposed, weathered, oxidized);
        }
    }

    public T unaffected() {
        return weathering.unaffected();
    }

    public List<T> asList() {
        return List.of(weathering.unaffected(), weathering.exposed(), weathering.weathered(), weathering.oxidized(),
                waxed.unaffected(), waxed.exposed(), waxed.weathered(), waxed.oxidized());
    }
}
