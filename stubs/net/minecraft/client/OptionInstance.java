// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() { return value; }
    /**
     * Takes any value, without the game's validation or change callback.
     */
    public void set(T value) { this.value = value; }
}
