// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the volume and pitch of a block's sounds (no sounds are played).
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Keeps only a place sound; the game's types also have break, step, hit and fall sounds.
 */
public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GLASS = of("glass");
    public static final SoundType METAL = of("metal");
    /**
     * Volume 1 here, though the game's anvil type is quieter.
     */
    public static final SoundType ANVIL = of("anvil");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType COPPER = of("copper");
    public static final SoundType COPPER_BULB = of("copper_bulb");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType MANGROVE_ROOTS = of("mangrove_roots");
    public static final SoundType STEM = of("stem");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + ".place")));
    }

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
