// Stand-in for Minecraft's net.minecraft.world.waypoints.Waypoint: a locator-bar waypoint; Icon holds its look.
package net.minecraft.world.waypoints;

import java.util.Optional;

public interface Waypoint {
    class Icon {
        public Optional<Integer> color = Optional.empty();

        public Icon() {
        }
    }
}
