// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: an entity kind.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player p ? p : null;
    }

    private Entity hookedIn;

    public Entity getHookedIn() {
        return hookedIn;
    }

    public void setHookedIn(Entity entity) {
        this.hookedIn = entity;
    }
}
