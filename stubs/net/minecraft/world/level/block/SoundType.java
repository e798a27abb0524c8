// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the volume and pitch of a block's sounds (no sounds are played).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER_BULB = new SoundType(1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType MANGROVE_ROOTS = new SoundType(1.0F, 1.0F);
    public static final SoundType STEM = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F);

    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
