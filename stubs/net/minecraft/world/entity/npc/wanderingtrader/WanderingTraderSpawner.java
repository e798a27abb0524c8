// Stand-in for Minecraft's net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner: the overworld's
// trader spawner, ticked by its level each tick; the vanilla spawn itself is not modelled (the mod takes it over).
package net.minecraft.world.entity.npc.wanderingtrader;

public class WanderingTraderSpawner {
    /** One tick of the spawner, run by the overworld after its block and entity ticks. */
    public void tick(net.minecraft.server.level.ServerLevel level, boolean spawnEnemies) {
    }
}
