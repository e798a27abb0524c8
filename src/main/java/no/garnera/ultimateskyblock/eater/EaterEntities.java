/*
 * Registers one entity type, the Eater's part, in the game's entity-type registry. Registration
 * runs in the static initializer when the class first loads, so calling the empty register() is
 * enough to force it.
 */
package no.garnera.ultimateskyblock.eater;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The Eater's registered entity types.
 */
public final class EaterEntities {
    public static final ResourceKey<EntityType<?>> PART_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "eater_part"));

    /**
     * A 1.5 by 1.5 block hitbox. noSave keeps parts out of chunk saves, noSummon keeps them out of
     * the summon command, and clients track them within 10 chunks with updates every 2 ticks.
     */
    public static final EntityType<EaterPart> PART = Registry.register(BuiltInRegistries.ENTITY_TYPE, PART_KEY,
            EntityType.Builder.of(EaterPart::new, MobCategory.MISC)
                    .sized(1.5f, 1.5f)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(PART_KEY));

    private EaterEntities() {
    }

    public static void register() {
    }
}
