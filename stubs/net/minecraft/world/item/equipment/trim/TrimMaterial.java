// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.TrimMaterial: an armour trim material (only its key is used).
package net.minecraft.world.item.equipment.trim;

public record TrimMaterial(String assetName) {
}
