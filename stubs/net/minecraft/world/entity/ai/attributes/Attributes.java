// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the mod reads, registered
// in BuiltInRegistries.ATTRIBUTE under their ids.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = make("armor", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_SPEED = make("attack_speed", 4.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = make("block_interaction_range", 4.5);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = make("entity_interaction_range", 3.0);
    public static final Holder<Attribute> FOLLOW_RANGE = make("follow_range", 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("knockback_resistance", 0.0);
    public static final Holder<Attribute> MAX_HEALTH = make("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("movement_speed", 0.7);
    public static final Holder<Attribute> SCALE = make("scale", 1.0);
    public static final Holder<Attribute> TEMPT_RANGE = make("tempt_range", 10.0);

    private Attributes() {
    }

    /**
     * Registers a plain Attribute with no bounds, where Minecraft registers ranged ones, such as
     * max_health kept between 1 and 1024.
     */
    private static Holder<Attribute> make(String name, double defaultValue) {
        return net.minecraft.core.Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE,
                net.minecraft.resources.Identifier.withDefaultNamespace(name), new Attribute("attribute.name." + name, defaultValue));
    }
}
