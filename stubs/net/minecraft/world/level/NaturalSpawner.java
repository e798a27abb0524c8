// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: written from the mod's calls only.
package net.minecraft.world.level;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    public static class SpawnState {
    }
}
