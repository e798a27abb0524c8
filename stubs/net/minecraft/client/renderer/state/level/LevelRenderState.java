// Stand-in for Minecraft's level render state (what a world frame is drawn from): partial tick and camera.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public float worldPartialTicks;
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
