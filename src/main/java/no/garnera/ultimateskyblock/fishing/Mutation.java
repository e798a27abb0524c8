package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.LanternBlock;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.eater.QuietVoid;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Mutations a void catch can roll during night fishing. A mutated fish is stamped with the {@link #MUTATION}
 * component, gets a prefixed name, a glint, a lore line and a custom model string, and sells for more.
 */
public enum Mutation {
    /** Caught at night under a new or full moon. */
    PALE,
    /** Caught in band 2 or deeper. */
    GORGED,
    /** Caught at night with a lantern in the offhand and some dread. */
    LIT,
    /** Caught in a thunderstorm or inside a squall. */
    STORMBOUND,
    /** Caught at dread stage 2 or higher. */
    HOLLOW;

    /** Persistent stamp; absent means a plain fish. */
    public static final DataComponentType<String> MUTATION = Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "mutation"),
        DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build()
    );

    /**
     * Empty on purpose: calling it forces class initialisation, which runs the static MUTATION
     * registration. Call it during mod setup so the component type exists before any stack is
     * stamped or read.
     */
    public static void register() {
        // Touch the class so the component type gets registered.
    }

    /** Lower-case id, as stored in the component and used in translation keys. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The mutation stamped on {@code fish}, if any. */
    public static Optional<Mutation> of(ItemStack fish) {
        String id = fish.get(MUTATION);
        if (id == null) {
            return Optional.empty();
        }
        // A stamp whose id matches no constant reads as empty, so such a fish counts as plain.
        for (Mutation mutation : values()) {
            if (mutation.id().equals(id)) {
                return Optional.of(mutation);
            }
        }
        return Optional.empty();
    }

    /** Price multiplier for mutated fish. */
    public static double priceFactor() {
        return SkyblockConfig.get().mutationPriceFactor;
    }

    /**
     * Roll this catch for a mutation. Returns the mutated copy, or {@code fish} unchanged when nothing mutated or
     * night fishing is off.
     *
     * @param bandIndex the band the bobber was in; 2 and above add the band bonus
     */
    public static ItemStack maybe(VoidFishing.Line line, Species species, ItemStack fish, int bandIndex) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = line.level();
        if (!cfg.nightFishingEnabled || !SkyblockState.isSkyblock(level.getServer())) {
            return fish;
        }
        // The lambda cannot assign a captured local, so it publishes through this one-slot array.
        // If the lambda never sets the slot, the caller gets the original fish back.
        ItemStack[] result = { fish };
        Features.guard("night_fishing", () -> {
            ServerPlayer angler = line.angler();
            // With dread off, both dread and stage are zero. That means dread adds no chance, and
            // LIT and HOLLOW can never qualify.
            int dread = Dread.on() ? Dread.value(angler) : 0;
            int stage = Dread.on() ? Dread.stage(angler).ordinal() : 0;
            boolean night = Horrors.night(level.getServer()) || Squalls.night(level, line.bobber());
            int moon = Species.moonPhase(level.getServer());
            ItemStack offhand = angler.getOffhandItem();
            boolean lantern = offhand.getItem() instanceof BlockItem block && block.getBlock() instanceof LanternBlock;
            boolean stormy = level.isThundering() || Squalls.inside(level, line.bobber());
            double chance = MutationRules.chance(cfg.mutationBase, cfg.mutationPerDread, dread,
                    cfg.mutationBandBonus, bandIndex, Surge.inside(level, line.bobber()), cfg.mutationSurgeBonus,
                    cfg.mutationCap, QuietVoid.bandFactor(level.getServer(), night, bandIndex));
            // nextDouble is in [0,1), so a chance of 0 never mutates and a chance of 1 or more
            // always does.
            if (level.getRandom().nextDouble() >= chance) {
                return;
            }
            // Moon phases 0 and 4 count as new or full moon for PALE.
            List<String> eligible = MutationRules.eligible(night, moon == 0 || moon == 4, bandIndex, lantern,
                    stage, stormy);
            // This is a second, independent roll that chooses among the qualifying variants. When
            // none qualify, a catch that passed the chance roll still stays plain.
            String id = MutationRules.pick(eligible, level.getRandom().nextDouble());
            if (id == null) {
                return;
            }
            // Work on a copy so the caller's stack is unchanged unless a mutation is fully
            // applied.
            ItemStack mutated = fish.copy();
            mutated.set(MUTATION, id);
            // Custom names render italic by default; this turns that off so the name looks like a
            // normal item name.
            mutated.set(DataComponents.CUSTOM_NAME, Component
                    .translatable("mutation.ultimateskyblock." + id)
                    .append(" ").append(species.displayName())
                    .withStyle(style -> style.withItalic(false)));
            mutated.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            mutated.set(DataComponents.LORE,
                    new ItemLore(List.of(
                            Component.translatable("mutation.ultimateskyblock." + id + ".lore"))));
            // The model string is the bare id, so models can select on the same value the
            // component stores.
            mutated.set(DataComponents.CUSTOM_MODEL_DATA,
                    new CustomModelData(List.of(), List.of(), List.of(id),
                            List.of()));
            // Publish the mutated stack before recording progress, journal, telemetry and cues.
            result[0] = mutated;
            Progress.distinct(angler, "void_mutations", species.id() + ":" + id);
            JournalState.get(level.getServer())
                    .mutated(angler.getUUID(), species.id(), id);
            Telemetry.note(level.getServer(), "mutation", species.id() + ":" + id, angler);
            Telemetry.marker(level.getServer(), "fish", angler);
            Telemetry.beat(level.getServer(), "night_fishing", 4, angler);
            Cues.emit(level, line.bobber(), "MAJOR", "species.mutated");
        });
        return result[0];
    }
}
