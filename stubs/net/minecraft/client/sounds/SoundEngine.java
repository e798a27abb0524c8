// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: the engine under the sound manager (named as a mixin target only).
package net.minecraft.client.sounds;

public class SoundEngine {
}
