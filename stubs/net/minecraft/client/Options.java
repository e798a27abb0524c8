// Stand-in for Minecraft's net.minecraft.client.Options: the client options the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> highContrast = new OptionInstance<>(false);

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    public OptionInstance<Boolean> highContrast() { return highContrast; }
}
