// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: the potion in a bottle (only its presence is checked).
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record PotionContents(Optional<Identifier> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
}
