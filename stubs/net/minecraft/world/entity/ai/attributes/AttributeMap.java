// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances an entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public void add(Holder<Attribute> attribute) {
        instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /**
     * Gives null for an attribute not added; Minecraft first makes one from the type's default
     * attributes.
     */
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

    /** Each attribute's base and permanent modifiers, as saved under "attributes". */
    public List<AttributeInstance.Packed> pack() {
        return instances.values().stream().map(AttributeInstance::pack).toList();
    }

    /** Takes back what pack gave, for the attributes this map has. */
    public void apply(List<AttributeInstance.Packed> packed) {
        for (AttributeInstance.Packed p : packed) {
            AttributeInstance instance = instances.get(p.attribute());
            if (instance != null) instance.apply(p);
        }
    }
}
