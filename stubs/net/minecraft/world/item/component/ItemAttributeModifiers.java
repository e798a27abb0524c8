// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: attribute changes an item gives.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Drops every entry whose modifier id equals the new one, whatever its attribute; the game's
     * withModifierAdded drops only an entry that matches both the attribute and the id, so the
     * same id under two attributes survives there but not here.
     */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : modifiers) {
            if (!e.modifier().id().equals(modifier.id())) out.add(e);
        }
        out.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(out));
    }

    /** The attribute's value from the base with every modifier that applies in the slot (adds, then multipliers). */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            if (e.attribute().equals(attribute) && e.appliesIn(slot)
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) value += e.modifier().amount();
        }
        double total = value;
        for (Entry e : modifiers) {
            if (!e.attribute().equals(attribute) || !e.appliesIn(slot)) continue;
            switch (e.modifier().operation()) {
                case ADD_MULTIPLIED_BASE -> total += value * e.modifier().amount();
                case ADD_MULTIPLIED_TOTAL -> total *= 1.0 + e.modifier().amount();
                default -> {
                }
            }
        }
        return total;
    }

    /** Each modifier that applies in the slot, with its attribute. */
    public void forEach(EquipmentSlot slot, java.util.function.BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) {
            if (e.appliesIn(slot)) action.accept(e.attribute(), e.modifier());
        }
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        boolean appliesIn(EquipmentSlot s) {
            return switch (slot) {
                case ANY -> true;
                case MAINHAND -> s == EquipmentSlot.MAINHAND;
                case OFFHAND -> s == EquipmentSlot.OFFHAND;
                case HAND -> s == EquipmentSlot.MAINHAND || s == EquipmentSlot.OFFHAND;
                case FEET -> s == EquipmentSlot.FEET;
                case LEGS -> s == EquipmentSlot.LEGS;
                case CHEST -> s == EquipmentSlot.CHEST;
                case HEAD -> s == EquipmentSlot.HEAD;
                case ARMOR -> s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
                case BODY -> s.name().equals("BODY");
            };
        }
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }

    /** Each modifier with its attribute's id and slot: [{"type", "id", "amount", "operation", "slot"}]. */
    public static final com.mojang.serialization.Codec<ItemAttributeModifiers> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.<Entry>create(i -> i.group(
            Attribute.CODEC.fieldOf("type").forGetter(Entry::attribute),
            AttributeModifier.MAP_CODEC.forGetter(Entry::modifier),
            com.mojang.serialization.Codec.stringResolver((EquipmentSlotGroup g) -> g.name().toLowerCase(java.util.Locale.ROOT),
                    name -> EquipmentSlotGroup.valueOf(name.toUpperCase(java.util.Locale.ROOT))).optionalFieldOf("slot", EquipmentSlotGroup.ANY).forGetter(Entry::slot))
            .apply(i, Entry::new))
            .listOf().xmap(ItemAttributeModifiers::new, ItemAttributeModifiers::modifiers);
}
