package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/// The Angler oath's perks: hot-water runs, twin fish, deep sight weights, the moon call,
/// and the oath banner.
public final class AnglerOath {
    /// Remaining hot-water lines per angler.
    private static final Map<UUID, Integer> RUNS = new HashMap<>();
    /**
     * Set on server start and cleared on stop, so banner() has to cope with it being null.
     */
    private static @Nullable MinecraftServer server;

    private AnglerOath() {}

    /**
     * The stop handler also clears RUNS, so runs never carry over into the next server start.
     */
    static void register() {
        OathTier.heirloom(Oath.ANGLER, TideBell::heirloom);
        OathTier.banner(Oath.ANGLER, AnglerOath::banner);
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
            server = null;
            RUNS.clear();
        });
    }

    /// True when the perk is an Angler oath perk the player has and whose tier they
    /// have reached.
    public static boolean holds(ServerPlayer player, Perk perk) {
        // Cheap identity checks come first, so a perk from another skill or tier never reaches
        // has() or reached().
        return perk.skill() == Skill.ANGLING && perk.tier() == Perk.Tier.OATH
            && perk.has(player) && OathTier.reached(player, Oath.ANGLER, perk.level());
    }

    /// Called when a catch lands: salvage advances every Angler oath perk's deeds, and a
    /// keepsake species landed on a clean line starts a hot-water run.
    static void landed(ServerPlayer angler, VoidFishing.Outcome outcome, Grade grade, boolean clean) {
        // Every salvage catch advances all Angler oath perks by one deed, whether or not they are
        // held.
        if (outcome.category() == VoidFishing.Category.SALVAGE) {
            for (Perk perk : Perk.of(Skill.ANGLING, Perk.Tier.OATH)) {
                Deeds.add(angler, perk, 0, 1);
            }
        }
        // The run starts only on a species catch that is clean and keepsake grade, with Hot Water
        // held.
        if (outcome.category() == VoidFishing.Category.SPECIES && clean && grade.keepsake()
            && holds(angler, Perk.HOT_WATER)) {
            SkyblockConfig cfg = SkyblockConfig.get();
            // A new keepsake overwrites any runs left rather than adding to them.
            int runs = Honed.has(angler, Perk.HOT_WATER) ? cfg.hotWaterHonedRuns : cfg.hotWaterRuns;
            RUNS.put(angler.getUUID(), runs);
            Overlay.send(angler, Component.translatable("message.ultimateskyblock.hot_water", runs)
                .withStyle(ChatFormatting.GOLD));
            angler.level().playSound(null, angler.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }

    /// While hot-water runs remain, a fresh species roll answers the line; each answered
    /// line uses up one run.
    static @Nullable Species run(VoidFishing.Line line, RandomSource random) {
        ServerPlayer angler = line.angler();
        Integer left = RUNS.get(angler.getUUID());
        // A stored count of zero or below is treated the same as having no run.
        if (left == null || left <= 0) {
            return null;
        }
        // The map entry is dropped so runs() stops reporting a run the angler can no longer use.
        if (!holds(angler, Perk.HOT_WATER)) { // perk lost mid run
            RUNS.remove(angler.getUUID());
            return null;
        }
        Species species = AnglingPerks.species(line, random);
        if (species == null) {
            return null; // empty pick keeps the run for the next line
        }
        // The entry is removed when the last run is used, so the map only holds anglers with runs
        // left.
        if (left <= 1) {
            RUNS.remove(angler.getUUID());
        } else {
            RUNS.put(angler.getUUID(), left - 1);
        }
        return species;
    }

    /// Twins: adds a second copy of the caught fish when doubling allows it.
    static List<ItemStack> twins(VoidFishing.Line line, Species species, List<ItemStack> items) {
        // An empty catch gets no twin, and the same list is returned.
        if (items.isEmpty()) {
            return items;
        }
        ItemStack twin = AnglingPerks.twinFish(line.angler(), species);
        // When doubling is refused the caller's list comes back unchanged; otherwise a copy is
        // made, so the input list is never changed.
        if (!Doubling.mayDouble(twin)) {
            return items;
        }
        List<ItemStack> out = new ArrayList<>(items);
        AnglingPerks.addExtra(out, twin, true);
        return out;
    }

    /// Hot-water runs left for this angler.
    public static int runs(ServerPlayer angler) {
        // Anglers with no entry read as 0.
        return RUNS.getOrDefault(angler.getUUID(), 0);
    }

    /// Top-tenth size for a clean keepsake under Hot Water; otherwise the normal size roll.
    static int size(ServerPlayer angler, Species species, Grade grade, boolean clean, RandomSource random) {
        if (clean && grade.keepsake() && holds(angler, Perk.HOT_WATER)) {
            // Both rolls go through topTenth, which keeps the size inside the top 10% of the
            // species' band.
            return FishingRules.size(grade.ordinal(), species.minSize(), species.maxSize(),
                AnglingRules.topTenth(random.nextDouble()), AnglingRules.topTenth(random.nextDouble()));
        }
        return SpeciesRoll.size(species, grade, random);
    }

    /// Deep sight's weight map: species not yet in the journal page get their base weight
    /// multiplied by `deepSightLackWeight`.
    static ToIntFunction<Species> sightWeights(ServerPlayer angler, JournalState.Page page) {
        // Until the Angler oath has grown, journal gaps get no extra weight.
        if (!OathTier.grown(angler, Oath.ANGLER)) {
            return Species::weight;
        }
        int factor = SkyblockConfig.get().deepSightLackWeight;
        // The page is read each time the function is called, so a species logged later loses its
        // boost. For example, weight 5 with factor 4 gives 20 while the species is missing.
        return species -> AnglingRules.sightWeight(species.weight(), page.count(species.id()) == 0, factor);
    }

    /// A common-grade species fish: what a moon call is paid with.
    static boolean moonFish(ItemStack stack) {
        return Species.of(stack) != null && Grade.of(stack) == Grade.COMMON;
    }

    /// Whether the player holds Moon Call and the stack is moon fish that may pay for it.
    static boolean moonCalls(ServerPlayer player, ItemStack stack) {
        // A player without Squall Line passes with any count. Creative players also pass
        // regardless of count.
        return holds(player, Perk.MOON_CALL) && moonFish(stack)
            && (player.isCreative() || stack.getCount() >= SkyblockConfig.get().moonCallFish
                || !Perk.SQUALL_LINE.has(player));
    }

    /// Opens a moon call ring around the player's hanging hook, paid with offhand fish.
    static boolean moonCall(ServerPlayer player, ItemStack rod) {
        FishingHook hook = AnglingPerks.hanging(player);
        if (hook == null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.moon_call_cast")
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        ItemStack fish = player.getOffhandItem();
        // This count check is the real gate: moonCall refuses a short stack even where moonCalls
        // let it through.
        if (!player.isCreative() && fish.getCount() < cfg.moonCallFish) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.moon_call_short", cfg.moonCallFish)
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        ServerLevel level = player.level();
        BlockPos at = hook.blockPosition();
        MoonCalls.Call there = MoonCalls.at(level, at);
        // Only one call may exist at a spot; the remaining time is measured on the overworld
        // clock.
        if (there != null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.moon_call_already",
                TideCaller.time(there.until() - level.getServer().overworld().getGameTime()))
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        boolean honed = Honed.has(player, Perk.MOON_CALL);
        int radius = honed ? cfg.moonCallHonedRadius : cfg.moonCallRadius;
        int ticks = honed ? cfg.moonCallHonedTicks : cfg.moonCallTicks;
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, fish.getItem()),
            at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 16, 0.4, 0.3, 0.4, 0.1);
        // Fish are taken only after the call has opened, so a refusal above never costs fish.
        MoonCalls.open(level, at, player.getUUID(), radius, ticks);
        if (!player.isCreative()) {
            fish.shrink(cfg.moonCallFish);
        }
        Overlay.send(player, Component.translatable("message.ultimateskyblock.moon_call", TideCaller.time(ticks), radius)
            .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Without a running server the patterns can't be looked up, so the banner stays plain cyan but
     * keeps its name and rarity.
     */
    public static ItemStack banner() {
        ItemStack banner = new ItemStack(Items.BANNER.pick(DyeColor.CYAN));
        MinecraftServer now = server;
        if (now != null) {
            HolderGetter<BannerPattern> patterns = now.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
            banner.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                .addIfRegistered(patterns, BannerPatterns.GRADIENT, DyeColor.BLUE)
                .addIfRegistered(patterns, BannerPatterns.CIRCLE_MIDDLE, DyeColor.WHITE)
                .addIfRegistered(patterns, BannerPatterns.TRIANGLES_BOTTOM, DyeColor.LIGHT_BLUE)
                .addIfRegistered(patterns, BannerPatterns.BORDER, DyeColor.BLUE)
                .build());
        }
        banner.set(DataComponents.ITEM_NAME, Component.translatable("oath.ultimateskyblock.angler.banner"));
        banner.set(DataComponents.RARITY, Rarity.RARE);
        return banner;
    }
}
