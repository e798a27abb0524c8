// Stand-in for Minecraft's net.minecraft.util.Prediction: whether an action was predicted on the client.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED
}
