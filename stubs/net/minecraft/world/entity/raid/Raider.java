// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: an entity kind.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Raider extends Monster {
    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    private boolean patrolLeader;
    private boolean canJoinRaid = true;

    public boolean isPatrolLeader() {
        return patrolLeader;
    }

    public void setPatrolLeader(boolean leader) {
        this.patrolLeader = leader;
    }

    public boolean canJoinRaid() {
        return canJoinRaid;
    }

    public void setCanJoinRaid(boolean canJoinRaid) {
        this.canJoinRaid = canJoinRaid;
    }

    /** A captain wears the ominous banner on its head. */
    public boolean isCaptain() {
        ItemStack head = getItemBySlot(EquipmentSlot.HEAD);
        // Only the banner is checked here, while Minecraft's captain must also be a patrol leader.
        return !head.isEmpty() && ItemStack.matches(head, Raid.getOminousBannerInstance(null));
    }
}
