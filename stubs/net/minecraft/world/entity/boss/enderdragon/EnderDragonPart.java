// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart: an entity kind.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderDragonPart extends Entity {
    public EnderDragonPart(EntityType<? extends EnderDragonPart> type, Level level) {
        super(type, level);
    }

    public EnderDragon parentMob;

    /**
     * Ignores name, width and height, which Minecraft's part keeps.
     */
    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
    }
}
