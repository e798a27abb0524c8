// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: a base value plus modifiers, computed on read;
// the base and the permanent modifiers are what is saved.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<Identifier> permanentModifiers = new HashSet<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    /**
     * Nothing is marked dirty for syncing here, unlike Minecraft.
     */
    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanentModifiers.add(modifier.id());
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.id(), modifier);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanentModifiers.add(modifier.id());
    }

    public boolean removeModifier(Identifier id) {
        permanentModifiers.remove(id);
        return modifiers.remove(id) != null;
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public boolean hasModifier(Identifier id) {
        return modifiers.containsKey(id);
    }

    public AttributeModifier getModifier(Identifier id) {
        return modifiers.get(id);
    }

    /**
     * A live view of the map, where Minecraft returns an immutable copy.
     */
    public Collection<AttributeModifier> getModifiers() {
        return modifiers.values();
    }

    /**
     * Recomputed on every read with no caching or clamping, unlike Minecraft; e.g. base 20, add 4,
     * base multiplier 0.5, total multiplier 0.1: 24, then 24 + 12 = 36, then 36 × 1.1 = 39.6.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        }
        return result;
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    /** The base and the permanent modifiers, as saved. */
    public Packed pack() {
        return new Packed(attribute, baseValue, modifiers.values().stream().filter(m -> permanentModifiers.contains(m.id())).toList());
    }

    /** Takes back a saved base and its modifiers, as permanent ones. */
    public void apply(Packed packed) {
        baseValue = packed.baseValue();
        for (AttributeModifier m : packed.modifiers()) addOrReplacePermanentModifier(m);
    }

    /** An attribute as the game saves it: {"id", "base", "modifiers"}. */
    public record Packed(Holder<Attribute> attribute, double baseValue, List<AttributeModifier> modifiers) {
        public static final com.mojang.serialization.Codec<Packed> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                Attribute.CODEC.fieldOf("id").forGetter(Packed::attribute),
                com.mojang.serialization.Codec.DOUBLE.fieldOf("base").forGetter(Packed::baseValue),
                AttributeModifier.CODEC.listOf().optionalFieldOf("modifiers", List.of()).forGetter(Packed::modifiers))
                .apply(i, Packed::new));
        public static final com.mojang.serialization.Codec<List<Packed>> LIST_CODEC = CODEC.listOf();
    }
}
