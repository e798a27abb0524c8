// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: the vanilla map marker types.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Holds just two of the game's marker types.
 */
public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> PLAYER = Holder.direct(new MapDecorationType(Identifier.withDefaultNamespace("player")));
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType(Identifier.withDefaultNamespace("red_x")));

    private MapDecorationTypes() {}
}
