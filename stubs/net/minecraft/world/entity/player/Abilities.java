// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: a player's flying and building flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
