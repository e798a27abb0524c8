// Stand-in for Minecraft's net.minecraft.client.Options: the client options the mod reads, and the game's key mappings
// the client acts on.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

/**
 * Defaults only; the game's options also load from and save to options.txt.
 */
public class Options {
    private static final KeyMapping.Category INVENTORY = new KeyMapping.Category(Identifier.withDefaultNamespace("inventory"));

    /** E opens the player's inventory. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, INVENTORY);
    /** F swaps the stacks in the main and off hand. */
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, INVENTORY);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> highContrast = new OptionInstance<>(false);

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    public OptionInstance<Boolean> highContrast() { return highContrast; }
}
