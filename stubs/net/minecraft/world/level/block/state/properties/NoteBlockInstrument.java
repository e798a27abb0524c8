// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: written from the mod's calls only.
package net.minecraft.world.level.block.state.properties;

/**
 * Lacks Minecraft's mob-head instruments.
 */
public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING;
}
