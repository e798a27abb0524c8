// Stand-in for Minecraft's net.minecraft.recipebook.ServerPlaceRecipe: recipe-book placement, named by the mod's mixin only.
package net.minecraft.recipebook;

public class ServerPlaceRecipe {
}
