/*
 * Registers twelve block-entity types in the game's built-in block-entity registry, all under the
 * "ultimateskyblock" namespace, each pairing a constructor reference with exactly one block
 * allowed to host it. The work happens in static field initializers, which the JVM runs once, in
 * declaration order, when the class is first initialized; register() exists only to force that.
 * Reading each ModBlocks field initializes ModBlocks first if it has not been already, so the
 * blocks exist before the types that point at them.
 */
package no.garnera.ultimateskyblock.content;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

import no.garnera.ultimateskyblock.auto.CopperHopperBlockEntity;
import no.garnera.ultimateskyblock.auto.WaybarrelBlockEntity;
import no.garnera.ultimateskyblock.boss.ability.SiltBarrelBlockEntity;
import no.garnera.ultimateskyblock.grave.GraveBlockEntity;
import no.garnera.ultimateskyblock.hall.HallLedgerBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.SeedChestBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.SoulJarBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.StoneFamiliarBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.delver.DelversLampBlockEntity;
import no.garnera.ultimateskyblock.skill.perks.farming.ScarecrowBlockEntity;
import no.garnera.ultimateskyblock.tally.TallyBlockEntity;
import no.garnera.ultimateskyblock.trader.CharterHookBlockEntity;

// All ultimateskyblock block-entity types in one place.
public final class ModBlockEntities {

    /**
     * The identifier path is the key stored with each saved block entity, so changing "tally" here
     * would leave block entities already saved under the old id unmatched when a world loads.
     */
    public static final BlockEntityType<TallyBlockEntity> TALLY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tally"),
            new BlockEntityType<>(TallyBlockEntity::new, Set.of(ModBlocks.TALLY)));

    /**
     * The valid-block set has a single member, so a StoneFamiliarBlockEntity is accepted only on
     * ModBlocks.STONE_FAMILIAR; the same one-block pairing holds for every field in this class.
     */
    public static final BlockEntityType<StoneFamiliarBlockEntity> STONE_FAMILIAR = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "stone_familiar"),
            new BlockEntityType<>(StoneFamiliarBlockEntity::new, Set.of(ModBlocks.STONE_FAMILIAR)));

    public static final BlockEntityType<DelversLampBlockEntity> DELVERS_LAMP = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "delvers_lamp"),
            new BlockEntityType<>(DelversLampBlockEntity::new, Set.of(ModBlocks.DELVERS_LAMP)));

    public static final BlockEntityType<ScarecrowBlockEntity> SCARECROW = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "scarecrow"),
            new BlockEntityType<>(ScarecrowBlockEntity::new, Set.of(ModBlocks.SCARECROW)));

    /**
     * Set.of throws on a null element, so ModBlocks.SOUL_JAR must already hold its block when this
     * initializer runs; a null there would fail initialization of this whole class, and none of
     * the types would be registered.
     */
    public static final BlockEntityType<SoulJarBlockEntity> SOUL_JAR = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "soul_jar"),
            new BlockEntityType<>(SoulJarBlockEntity::new, Set.of(ModBlocks.SOUL_JAR)));

    public static final BlockEntityType<SeedChestBlockEntity> SEED_CHEST = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "seed_chest"),
            new BlockEntityType<>(SeedChestBlockEntity::new, Set.of(ModBlocks.SEED_CHEST)));

    public static final BlockEntityType<SiltBarrelBlockEntity> SILT_BARREL = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "silt_barrel"),
            new BlockEntityType<>(SiltBarrelBlockEntity::new, Set.of(ModBlocks.SILT_BARREL)));

    public static final BlockEntityType<HallLedgerBlockEntity> HALL_LEDGER = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hall_ledger"),
            new BlockEntityType<>(HallLedgerBlockEntity::new, Set.of(ModBlocks.HALL_LEDGER)));

    public static final BlockEntityType<GraveBlockEntity> GRAVE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "grave"),
            new BlockEntityType<>(GraveBlockEntity::new, Set.of(ModBlocks.GRAVE)));

    public static final BlockEntityType<CharterHookBlockEntity> CHARTER_HOOK = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "charter_hook"),
            new BlockEntityType<>(CharterHookBlockEntity::new, Set.of(ModBlocks.CHARTER_HOOK)));

    public static final BlockEntityType<WaybarrelBlockEntity> WAYBARREL = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "waybarrel"),
            new BlockEntityType<>(WaybarrelBlockEntity::new, Set.of(ModBlocks.WAYBARREL)));

    /**
     * Declared last, so it is the final type registered during class initialization; a new field
     * added below it would be registered after it.
     */
    public static final BlockEntityType<CopperHopperBlockEntity> COPPER_HOPPER = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "copper_hopper"),
            new BlockEntityType<>(CopperHopperBlockEntity::new, Set.of(ModBlocks.COPPER_HOPPER)));

    /**
     * The private constructor prevents instances; the class serves only as a holder of static
     * fields.
     */
    private ModBlockEntities() {}

    /**
     * Only the first call triggers initialization, and later calls do nothing, so calling it more
     * than once is harmless. Reading any field above would also initialize the class; this method
     * lets startup code force registration at a chosen point without reading a field.
     */
    public static void register() {
        // calling this initializes the class, which registers the fields above.
    }
}
