// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: a named attribute with a default value.
package net.minecraft.world.entity.ai.attributes;

/**
 * Has no range or sanitizeValue, so values are never clamped here as Minecraft's ranged attributes
 * are.
 */
public class Attribute {
    /** An attribute by its registered id. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Attribute>> CODEC = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE
            .byNameCodec().xmap(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE::wrapAsHolder, net.minecraft.core.Holder::value);

    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
