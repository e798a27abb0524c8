// Stand-in for Minecraft's net.minecraft.world.entity.ConversionParams: what a mob keeps when it converts into another.
package net.minecraft.world.entity;

public record ConversionParams(boolean keepEquipment, boolean preserveCanPickUpLoot) {
    public static ConversionParams single(Mob from, boolean keepEquipment, boolean preserveCanPickUpLoot) {
        // Ignores from, whereas Minecraft copies its team.
        return new ConversionParams(keepEquipment, preserveCanPickUpLoot);
    }

    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T converted);
    }
}
