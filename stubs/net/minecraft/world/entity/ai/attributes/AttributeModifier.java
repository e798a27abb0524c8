// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** The modifier as the game saves it: {"id", "amount", "operation"}. */
    public static final com.mojang.serialization.MapCodec<AttributeModifier> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            com.mojang.serialization.Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            com.mojang.serialization.Codec.stringResolver((Operation o) -> o.name().toLowerCase(java.util.Locale.ROOT),
                    name -> Operation.valueOf(name.toUpperCase(java.util.Locale.ROOT))).fieldOf("operation").forGetter(AttributeModifier::operation))
            .apply(i, AttributeModifier::new));
    public static final com.mojang.serialization.Codec<AttributeModifier> CODEC = MAP_CODEC.codec();

    /**
     * An unknown operation name makes decoding throw from valueOf here, where Minecraft's codec
     * gives an error result.
     */
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL
    }
}
