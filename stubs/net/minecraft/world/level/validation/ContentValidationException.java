// Stand-in for Minecraft's net.minecraft.world.level.validation.ContentValidationException: written from the mod's calls only.
package net.minecraft.world.level.validation;

public class ContentValidationException extends Exception {
    public ContentValidationException(String message) {
        super(message);
    }
}
