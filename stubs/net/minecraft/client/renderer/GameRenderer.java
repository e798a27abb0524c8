// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: holds the main camera; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() { return mainCamera; }
}
