/*
 * Registers the fishing sound events under the ultimateskyblock namespace once, when the class
 * initialises, and maps each tug kind to its sound.
 */
package no.garnera.ultimateskyblock.fishing;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class FishingSounds {
    public static final SoundEvent FLICK = register("fishing.tug.flick");
    public static final SoundEvent PLUNGE = register("fishing.tug.plunge");
    public static final SoundEvent RUN = register("fishing.tug.run");
    public static final SoundEvent DRAG = register("fishing.tug.drag");
    public static final SoundEvent THRASH = register("fishing.tug.thrash");
    public static final SoundEvent RISE = register("fishing.tug.rise");
    public static final SoundEvent CLEAN = register("fishing.clean");
    public static final SoundEvent LINE_CUT = register("fishing.line_cut");
    public static final SoundEvent SALVAGE = register("fishing.salvage");
    public static final SoundEvent SURGE = register("fishing.surge");
    public static final SoundEvent EDDY = register("fishing.eddy");

    private FishingSounds() {
    }

    /**
     * Uses the same identifier as both the registry key and the sound's own location, with a
     * variable-range event.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("ultimateskyblock", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Calling this loads the class, which runs the static field initialisers above and so
     * registers every sound; the empty body is enough.
     */
    public static void register() {
        // Touching the class registers the sounds.
    }

    /**
     * Any tug not listed here gets the flick sound.
     */
    public static SoundEvent of(Tug tug) {
        return switch (tug) {
            case PLUNGE -> PLUNGE;
            case RUN -> RUN;
            case RISE -> RISE;
            case DRAG -> DRAG;
            case THRASH -> THRASH;
            default -> FLICK;
        };
    }
}
