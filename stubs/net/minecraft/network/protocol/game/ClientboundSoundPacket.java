// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: plays a sound at a point.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps exact coordinates, where the game's packet rounds them to eighths.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) implements Packet<ClientGamePacketListener> {
}
