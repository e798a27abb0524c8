// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances an entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public void add(Holder<Attribute> attribute) {
        instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return instance.getValue();
    }
}
