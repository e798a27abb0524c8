// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: fills the data-driven registries the mod looks up
// from the data files data/<namespace>/<registry>/<path>.json, each through its type's codec and on top of the vanilla
// entries the stand-in knows, and puts them in place of the old ones; and reads the tags (TagLoader) of those and of the
// game's own registries the mod reads tags of. A file that does not read is reported and left out, as the game does.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class RegistryDataLoader {
    private RegistryDataLoader() {}

    /** A registry, its files' codec and what the stand-in registers in it first (given the registries loaded before it). */
    private record Data<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec, BiConsumer<Registry<T>, RegistryAccess> vanilla) {
        Data(ResourceKey<? extends Registry<T>> key, Codec<T> codec, Consumer<Registry<T>> vanilla) {
            this(key, codec, (registry, access) -> vanilla.accept(registry));
        }
    }

    /** In load order: an entry's file may name entries (and tags) of the registries before it (a trade, a structure). */
    private static final List<Data<?>> DATA = List.of(
            new Data<>(Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC, DamageTypes::bootstrap),
            new Data<>(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC, Enchantments::bootstrap),
            new Data<>(Registries.BANNER_PATTERN, BannerPattern.DIRECT_CODEC, BannerPatterns::bootstrap),
            new Data<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC, r -> List.of("overworld", "nether", "end")
                    .forEach(name -> r.registerEntry(ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(name)),
                            new NoiseGeneratorSettings()))),
            new Data<>(Registries.STRUCTURE, Structure.DIRECT_CODEC, BuiltinStructures::bootstrap),
            new Data<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, BuiltinStructureSets::bootstrap),
            new Data<>(Registries.VILLAGER_TRADE, VillagerTrade.DIRECT_CODEC, r -> {}),
            new Data<>(Registries.TRADE_SET, TradeSet.DIRECT_CODEC, r -> {}),
            new Data<>(Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC, r -> {}));

    /** The game's own registries (their entries are not data) whose tags the mod reads. */
    private static final List<ResourceKey<? extends Registry<?>>> TAGGED = List.of(Registries.BLOCK, Registries.ITEM,
            Registries.ENTITY_TYPE, Registries.FLUID, Registries.BIOME);

    /** At the server's start: the vanilla biomes, every data-driven registry anew, and all the tags. */
    public static void load(ResourceManager resources, RegistryAccess.ImmutableRegistryAccess access) {
        // Biomes come from code here, and no biome files are read; in the game, biomes are a
        // data-driven registry.
        net.minecraft.world.level.biome.Biomes.bootstrap(access.lookupOrThrow(Registries.BIOME));
        loadTags(resources, access, TAGGED);
        for (Data<?> data : DATA) load(resources, access, data);
    }

    /** At a data pack reload: the tags again (the registries' entries stay, as in the game). */
    public static void reloadTags(ResourceManager resources, RegistryAccess access) {
        loadTags(resources, access, TAGGED);
        loadTags(resources, access, DATA.stream().<ResourceKey<? extends Registry<?>>>map(Data::key).toList());
    }

    private static void loadTags(ResourceManager resources, RegistryAccess access, List<ResourceKey<? extends Registry<?>>> keys) {
        // The vanilla members the stand-in binds itself go in first, so tag files can name and extend them.
        net.minecraft.tags.BlockTags.LOGS.location();
        net.minecraft.tags.ItemTags.LOGS.location();
        net.minecraft.tags.FluidTags.LAVA.location();
        for (ResourceKey<? extends Registry<?>> key : keys) TagLoader.loadTags(resources, access.lookupOrThrow(key));
    }

    private static <T> void load(ResourceManager resources, RegistryAccess.ImmutableRegistryAccess access, Data<T> data) {
        MappedRegistry<T> registry = new MappedRegistry<>(data.key());
        // Vanilla entries come from code here; the game reads them from its own built-in data pack
        // files.
        data.vanilla().accept(registry, access);
        String folder = data.key().identifier().getPath();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                T value = data.codec().parse(ops, JsonParser.parseReader(reader)).getOrThrow(IllegalArgumentException::new);
                registry.registerEntry(ResourceKey.create(data.key(), id), value);
            } catch (IOException | RuntimeException e) {
                // A bad file is printed and skipped; the game collects such errors and then stops
                // the whole load with an exception.
                System.err.println("[stand-in] couldn't load " + folder + " " + id + ": " + e.getMessage());
            }
        });
        access.put(registry);
        TagLoader.loadTags(resources, registry);
    }
}
