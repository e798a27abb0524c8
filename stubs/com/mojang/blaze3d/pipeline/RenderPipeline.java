// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline: a named drawing pipeline (nothing is drawn).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
