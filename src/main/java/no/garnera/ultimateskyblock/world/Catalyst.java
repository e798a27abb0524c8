package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperCollection;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.CatalystGauge;
import no.garnera.ultimateskyblock.forge.Skyforge;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.seal.Seals;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.BudgetState;
import no.garnera.ultimateskyblock.team.CatalystWear;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Catalytic generators: the block beneath a cobblestone, stone or basalt generator's
 * output decides which ore it may form instead. Ore output is limited by
 * {@link BudgetState}'s {@code "ore:<kind>"} budgets when those are enabled, and some
 * catalysts wear down and crumble after a number of ores.
 */
public final class Catalyst {

    /** Observer hook for generated ores. */
    public interface Listener {
        /** A generator formed {@code produced}; {@code catalyst} is the catalyst kind,
         *  or null for the trickle, which has no catalyst. */
        void onOre(ServerLevel level, BlockPos pos, Block produced, @Nullable String catalyst);
    }
    /**
     * Listeners are only added, never removed, and are called on every ore produced.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /** Ore kinds whose budget is currently exhausted. The resting message is sent once
     *  per kind until the budget serves it again; cleared when the server stops. */
    private static final Set<String> RESTING = new HashSet<>();

    /** One ore with its normal and deepslate block and its per-player-hour cap. */
    private record Ore(String kind, Block normal, Block deep, ToIntFunction<SkyblockConfig> cap) {
        Block pick(boolean deep) {
            return deep ? this.deep : normal;
        }
    }

    /** An ore kind with its resolved per-player-hour cap. */
    public record OreCap(String kind, Block ore, int perPlayerHour) {
        public String budgetKey() {
            return "ore:" + kind;
        }
    }

    private static final Ore COAL = new Ore("coal", Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE, c -> c.coalOresPerPlayerHour);
    private static final Ore IRON = new Ore("iron", Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE, c -> c.ironOresPerPlayerHour);
    private static final Ore COPPER = new Ore("copper", Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE, c -> c.copperOresPerPlayerHour);
    private static final Ore GOLD = new Ore("gold", Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, c -> c.goldOresPerPlayerHour);
    private static final Ore REDSTONE = new Ore("redstone", Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, c -> c.redstoneOresPerPlayerHour);
    private static final Ore LAPIS = new Ore("lapis", Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE, c -> c.lapisOresPerPlayerHour);
    private static final Ore EMERALD = new Ore("emerald", Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE, c -> c.emeraldOresPerPlayerHour);
    private static final Ore DIAMOND = new Ore("diamond", Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, c -> c.diamondOresPerPlayerHour);
    private static final Ore NETHER_GOLD = new Ore("nether_gold", Blocks.NETHER_GOLD_ORE, Blocks.NETHER_GOLD_ORE, c -> c.netherGoldOresPerPlayerHour);
    private static final Ore QUARTZ = new Ore("quartz", Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_QUARTZ_ORE, c -> c.quartzOresPerPlayerHour);
    private static final Ore DEBRIS = new Ore("ancient_debris", Blocks.ANCIENT_DEBRIS, Blocks.ANCIENT_DEBRIS, c -> c.ancientDebrisPerPlayerHour);

    /** Every ore kind that has a cap. */
    private static final List<Ore> ORES = List.of(COAL, COPPER, IRON, GOLD, REDSTONE, LAPIS,
            EMERALD, DIAMOND, NETHER_GOLD, QUARTZ, DEBRIS);

    /** A mineral block catalyst: its ore, chance, life and optional secondary ores. */
    private record Def(String kind, Ore ore, ToDoubleFunction<SkyblockConfig> chance,
                       ToIntFunction<SkyblockConfig> life, List<Secondary> secondaries) {}
    private record Secondary(Ore ore, ToDoubleFunction<SkyblockConfig> chance) {}

    private static final Map<Block, Def> MINERALS = Map.of(
            Blocks.COAL_BLOCK, new Def("coal", COAL, c -> c.coalChance, c -> 0,
                    List.of(new Secondary(IRON, c -> c.coalIronSecondaryChance))),
            Blocks.IRON_BLOCK, new Def("iron", IRON, c -> c.ironChance, c -> 0,
                    List.of(new Secondary(GOLD, c -> c.ironGoldSecondaryChance))),
            Blocks.GOLD_BLOCK, new Def("gold", GOLD, c -> c.goldChance, c -> c.goldLife,
                    List.of(new Secondary(REDSTONE, c -> c.goldRedstoneSecondaryChance),
                            new Secondary(LAPIS, c -> c.goldLapisSecondaryChance))),
            Blocks.REDSTONE_BLOCK, new Def("redstone", REDSTONE, c -> c.redstoneChance, c -> c.redstoneLife,
                    List.of(new Secondary(DIAMOND, c -> c.redstoneDiamondSecondaryChance))),
            Blocks.LAPIS_BLOCK, new Def("lapis", LAPIS, c -> c.lapisChance, c -> c.lapisLife,
                    List.of(new Secondary(EMERALD, c -> c.lapisEmeraldSecondaryChance))),
            Blocks.EMERALD_BLOCK, new Def("emerald", EMERALD, c -> c.emeraldChance, c -> c.emeraldLife, List.of()),
            Blocks.DIAMOND_BLOCK, new Def("diamond", DIAMOND, c -> c.diamondChance, c -> c.diamondLife, List.of()));

    /** Copper block (plain and waxed) by oxidation stage, scaling the copper chance
     *  by 1.0/0.75/0.5/0.25 from fresh to oxidized. */
    private static final Map<Block, Double> COPPER_STAGES = new HashMap<>();
    static {
        WeatheringCopperCollection<Block> copper = Blocks.COPPER_BLOCK;
        for (WeatheringCopper.WeatherState state : WeatheringCopper.WeatherState.values()) {
            // Stage ordinals 0 to 3 give factors 1.0, 0.75, 0.5 and 0.25; a fifth stage would give
            // 0.0 and never roll.
            double factor = 1.0 - 0.25 * state.ordinal();
            COPPER_STAGES.put(copper.weathering().pick(state), factor);
            COPPER_STAGES.put(copper.waxed().pick(state), factor);
        }
    }

    /** Blocks that copy themselves when used as a catalyst: no roll and no wear. */
    private static final Map<Block, Block> COPIES = Map.of(
            Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_COBBLESTONE,
            Blocks.TUFF, Blocks.TUFF,
            Blocks.CALCITE, Blocks.CALCITE,
            Blocks.DRIPSTONE_BLOCK, Blocks.DRIPSTONE_BLOCK,
            Blocks.GRANITE, Blocks.GRANITE,
            Blocks.DIORITE, Blocks.DIORITE,
            Blocks.ANDESITE, Blocks.ANDESITE,
            Blocks.CINNABAR, Blocks.CINNABAR,
            Blocks.SULFUR, Blocks.SULFUR);

    /** Copy catalysts that count as catalyst faces. */
    private static final Set<Block> SCARCE_COPIES;

    /** Every block a generator can hand out instead of its plain rock. */
    private static final Set<Block> OUTPUTS;
    static {
        SCARCE_COPIES = Set.of(Blocks.TUFF, Blocks.CALCITE, Blocks.DRIPSTONE_BLOCK,
                Blocks.CINNABAR, Blocks.SULFUR);
        OUTPUTS = outputs();
    }

    private Catalyst() {}

    private static Set<Block> outputs() {
        Set<Block> out = new HashSet<>(COPIES.values());
        for (Ore ore : ORES) {
            out.add(ore.normal());
            out.add(ore.deep());
        }
        return Set.copyOf(out);
    }

    /** Is this a block a generator can produce besides its plain rock? */
    public static boolean isOutput(BlockState state) {
        return OUTPUTS.contains(state.getBlock());
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** The cobblestone generator's output; deepslate below y 0. */
    public static BlockState cobblestone(Level level, BlockPos pos) {
        boolean deep = pos.getY() < 0;
        return GeneratorSpeed.formed(level, pos, transform(level, pos,
                Blocks.COBBLESTONE, deep ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE, deep));
    }

    public static BlockState stone(Level level, BlockPos pos) {
        boolean deep = pos.getY() < 0;
        return GeneratorSpeed.formed(level, pos, transform(level, pos,
                Blocks.STONE, deep ? Blocks.DEEPSLATE : Blocks.STONE, deep));
    }

    /**
     * Resolves a generated block from the catalyst directly below it: a copy block,
     * a copper stage, a mineral block with its secondaries, or otherwise the small
     * trickle chance of coal, iron or copper.
     */
    private static BlockState transform(Level level, BlockPos pos, Block vanilla,
                                        Block base, boolean deep) {
        if (!(level instanceof ServerLevel sl) || !SkyblockState.isSkyblock(sl.getServer())) {
            return vanilla.defaultBlockState();
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        RandomSource r = level.getRandom();
        Telemetry.count(sl.getServer(), "generator_blocks", 1);
        PlacedBlocks.clear(sl, pos);
        // The plain result may be swapped by Stonecaller, so every "no ore" path returns this
        // rather than the base block.
        BlockState plain = Stonecaller.rock(sl, pos, base).defaultBlockState();
        // Generator bookkeeping runs before this gate, so counted blocks include those denied a
        // roll.
        if (!VeinClock.mayRoll(sl, pos)) return plain;
        BlockPos below = pos.below();
        Block printed = level.getBlockState(below).getBlock();
        Block catalyst = forged(printed);
        // A catalyst set in a Skyforge reads as its base block and does not wear.
        boolean starforged = catalyst != printed;

        // Copy blocks return before any roll, budget or wear, so they are unlimited.
        Block copied = COPIES.get(catalyst);
        if (copied != null) return copied.defaultBlockState();

        Double copperStage = COPPER_STAGES.get(catalyst);
        if (copperStage != null) {
            // The copper stage factor scales the configured chance: an oxidized block at
            // copperChance 8 rolls at 8 × 0.25 = 2 percent.
            if (roll(r, LoneHand.chance(sl.getServer(), "copper", cfg.copperChance * copperStage))
                    && allowed(sl, pos, COPPER, cfg)) {
                // Copper always wears by the building life from pacts, and a forged copper stage
                // still wears here, unlike forged minerals.
                wear(sl, below, "copper", Pacts.buildingLife(sl.getServer()),
                        deep ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE, catalyst);
                return ore(sl, pos, COPPER.pick(deep), "copper");
            }
            return plain;
        }
        Def def = MINERALS.get(catalyst);
        if (def != null) {
            if (roll(r, LoneHand.chance(sl.getServer(), def.ore().kind(),
                    Pacts.oreChance(sl.getServer(), def.ore().kind(), def.chance().applyAsDouble(cfg))))) {
                // The budget is taken only after a successful roll; a denied take returns plain
                // rock and leaves the catalyst unworn.
                if (!allowed(sl, pos, def.ore(), cfg)) return plain;
                int life = def.life().applyAsInt(cfg);
                // Forged catalysts pass life 0, which wear treats as "never wears"; a configured
                // life of 0 falls back to the building life from pacts.
                wear(sl, below, def.kind(),
                        starforged ? 0
                        : life > 0 ? Pacts.catalystLife(sl.getServer(), life)
                        : Pacts.buildingLife(sl.getServer()),
                        deep ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE, printed);
                return ore(sl, pos, def.ore().pick(deep), def.kind());
            }
            // An exhausted primary budget also blocks the secondary ores.
            if (cfg.catalystBudgetsEnabled && BudgetState.get(sl.getServer())
                    .available(sl.getServer(), "ore:" + def.ore().kind(),
                            cap(sl.getServer(), def.ore(), cfg), capPlayers(sl.getServer())) < 1.0) {
                resting(sl, pos, def.ore(), cfg);
                return plain;
            }
            // Secondaries roll in list order and the first hit decides the block; later
            // secondaries are not rolled once one hits, even if its budget then denies it.
            for (Secondary secondary : def.secondaries()) {
                if (roll(r, LoneHand.chance(sl.getServer(), secondary.ore().kind(),
                        Pacts.oreChance(sl.getServer(), secondary.ore().kind(),
                                secondary.chance().applyAsDouble(cfg))))) {
                    return allowed(sl, pos, secondary.ore(), cfg)
                            ? ore(sl, pos, secondary.ore().pick(deep), def.kind()) : plain;
                }
            }
            return plain;
        }
        double trickle = cfg.trickleCoalChance + cfg.trickleIronChance + cfg.trickleCopperChance;
        double t = r.nextDouble() * 100.0;
        // The trickle chances are percentages summed into one band: with coal 1, iron 0.5 and
        // copper 0.5, t in [0,1) gives coal, [1,1.5) iron, [1.5,2) copper, and t at or above 2
        // gives plain rock.
        if (t >= trickle
                || (cfg.catalystBudgetsEnabled
                    && !BudgetState.get(sl.getServer()).take(sl.getServer(), "trickle",
                        cfg.trickleOresPerPlayerHour))) {
            return plain;
        }
        // The order of this chain must match the band order summed above, coal first and copper
        // last, or the split between kinds shifts.
        Ore kind = t < cfg.trickleCoalChance ? COAL
                : t < cfg.trickleCoalChance + cfg.trickleIronChance ? IRON : COPPER;
        return ore(sl, pos, kind.pick(deep), null);
    }

    /** The basalt generator's output; its catalyst sits two blocks below. */
    public static BlockState basalt(Level level, BlockPos pos) {
        return GeneratorSpeed.formed(level, pos, basaltResult(level, pos));
    }

    private static BlockState basaltResult(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl) || !SkyblockState.isSkyblock(sl.getServer())) {
            return Blocks.BASALT.defaultBlockState();
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        RandomSource r = level.getRandom();
        Telemetry.count(sl.getServer(), "generator_blocks", 1);
        PlacedBlocks.clear(sl, pos);
        BlockState plain = Stonecaller.rock(sl, pos, Blocks.BASALT).defaultBlockState();
        if (!VeinClock.mayRoll(sl, pos)) return plain;
        // Basalt generators read their catalyst two blocks below, the soul soil sitting between
        // face and catalyst.
        BlockPos below = pos.below(2);
        Block printed = level.getBlockState(below).getBlock();
        Block catalyst = forged(printed);

        // Blackstone copies itself like the COPIES blocks: no roll and no wear.
        if (catalyst == Blocks.BLACKSTONE) return Blocks.BLACKSTONE.defaultBlockState();

        if (catalyst == Blocks.GOLD_BLOCK) {
            if (roll(r, LoneHand.chance(sl.getServer(), "nether_gold", cfg.netherGoldChance))
                    && allowed(sl, pos, NETHER_GOLD, cfg)) {
                wear(sl, below, "nether_gold", Pacts.catalystLife(sl.getServer(),
                        cfg.netherGoldLife), Blocks.BLACKSTONE, catalyst);
                return ore(sl, pos, Blocks.NETHER_GOLD_ORE, "nether_gold");
            }
            return plain;
        }
        // Quartz rolls straight on the configured chance, skipping LoneHand and pacts, and never
        // wears.
        if (catalyst == Blocks.QUARTZ_BLOCK) {
            return roll(r, cfg.netherQuartzChance) && allowed(sl, pos, QUARTZ, cfg)
                    ? ore(sl, pos, Blocks.NETHER_QUARTZ_ORE, "quartz") : plain;
        }
        if (catalyst == Blocks.NETHERITE_BLOCK) {
            // Seals can scale the debris chance down or shut it off entirely.
            double factor = Seals.debrisFactor(sl.getServer());
            // A factor of zero returns before rolling, so no budget is taken and no wear is added.
            if (factor <= 0.0) return plain;
            if (roll(r, factor * LoneHand.chance(sl.getServer(), "ancient_debris",
                            Pacts.oreChance(sl.getServer(), "ancient_debris", cfg.ancientDebrisChance)))
                    && allowed(sl, pos, DEBRIS, cfg)) {
                if (factor < 1.0) {
                    Telemetry.count(sl.getServer(), "seals.half_ore", 1);
                }
                // A forged netherite catalyst passes life 0 and never wears.
                wear(sl, below, "netherite", printed != catalyst ? 0
                        : Pacts.catalystLife(sl.getServer(), cfg.netheriteLife),
                        Blocks.BLACKSTONE, printed);
                return ore(sl, pos, Blocks.ANCIENT_DEBRIS, "netherite");
            }
            return plain;
        }
        // Nether trickle uses the same banding as the overworld one: gold below
        // netherTrickleGoldChance, quartz up to the sum, with its own "trickle_nether" budget.
        double t = r.nextDouble() * 100.0;
        if (t >= cfg.netherTrickleGoldChance + cfg.netherTrickleQuartzChance
                || (cfg.catalystBudgetsEnabled
                    && !BudgetState.get(sl.getServer()).take(sl.getServer(), "trickle_nether",
                        cfg.trickleOresPerPlayerHour))) {
            return plain;
        }
        return ore(sl, pos, t < cfg.netherTrickleGoldChance
                ? Blocks.NETHER_GOLD_ORE : Blocks.NETHER_QUARTZ_ORE, null);
    }

    /** Delegates to {@link VeinClock#setFamiliar}. */
    public static void setFamiliarFace(ServerLevel level, BlockPos pos, boolean familiar) {
        VeinClock.setFamiliar(level, pos, familiar);
    }

    /** Delegates to {@link VeinClock#familiar}. */
    public static boolean isFamiliarFace(ServerLevel level, BlockPos pos) {
        return VeinClock.familiar(level, pos);
    }

    /** Delegates to {@link VeinClock#hurried}. */
    public static void hurried(ServerLevel level, BlockPos face, int breakTicks) {
        VeinClock.hurried(level, face, breakTicks);
    }

    /**
     * Ticks the player needs to break the block, following vanilla's break-progress
     * arithmetic, capped at 1200.
     */
    public static int breakTicks(ServerPlayer player, BlockState state, ServerLevel level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness <= 0.0F) return 0; // instabreak
        float speed = player.getDestroySpeed(state);
        if (MobEffectUtil.hasDigSpeed(player)) {
            // Haste or conduit power is divided back out of the speed here.
            speed /= 1.0F + (MobEffectUtil.getDigSpeedAmplification(player) + 1) * 0.2F;
        }
        // The divisor is 30 with the right tool and 100 without, as in vanilla; hardness 1.5,
        // speed 8 and the right tool give progress 8 / 1.5 / 30 ≈ 0.178, so 6 ticks.
        float progress = speed / hardness / (player.hasCorrectToolForDrops(state) ? 30.0F : 100.0F);
        // Subtracting 0.0001 keeps float error from rounding an exact whole tick count up by one;
        // zero progress means the block cannot be broken, reported as the 1200 cap.
        return progress <= 0.0F ? 1200 : Math.min(1200, Math.max(1, (int) Math.ceil(1.0F / progress - 0.0001F)));
    }

    /** Was the block at {@code pos} formed by a generator? */
    public static boolean generated(ServerLevel level, BlockPos pos) {
        return VeinClock.known(level, pos);
    }

    /**
     * Does the face sit on a catalyst: a scarce copy block, an ore catalyst, or soul soil
     * on blackstone?
     */
    public static boolean isCatalystFace(ServerLevel level, BlockPos pos) {
        Block below = level.getBlockState(pos.below()).getBlock();
        // Scarce copies count as catalyst faces even though they never roll ore.
        if (SCARCE_COPIES.contains(below) || catalystOre(level, pos) != null) return true;
        return below == Blocks.SOUL_SOIL
                && level.getBlockState(pos.below(2)).is(Blocks.BLACKSTONE);
    }

    /** A known generated face, or one touching lava. */
    public static boolean isGeneratorFace(ServerLevel level, BlockPos pos) {
        if (VeinClock.known(level, pos)) return true;
        for (Direction d : Direction.values()) {
            if (level.getFluidState(pos.relative(d)).is(FluidTags.LAVA)) return true;
        }
        return false;
    }

    /**
     * Status of a vein. Without budgets {@code left} is the catalyst's remaining life, or
     * {@code -1} when it does not wear, and {@code cap} is the negated life; {@code sealed}
     * is the {@link Seals} id, or {@code ""}.
     */
    public record Vein(String kind, int left, int cap, boolean resting, String sealed) {}

    private static String sealedName(MinecraftServer server, Ore ore) {
        Seals.Kind kind = Seals.sealedOre(server, ore.kind());
        return kind == null ? "" : kind.id();
    }

    /** The catalyst block for the first secondary ore of {@code kind}, or null if none. */
    public static @Nullable Block nextRung(String kind) {
        for (Def def : MINERALS.values()) {
            if (!def.kind().equals(kind) || def.secondaries().isEmpty()) continue;
            Ore next = def.secondaries().getFirst().ore();
            for (var e : MINERALS.entrySet()) {
                // The kind check keeps the match on the mineral whose own kind is that ore, not
                // any mineral aiming at it.
                if (e.getValue().ore() == next && e.getValue().kind().equals(next.kind())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The vein behind a generator face, or null if the face has no ore catalyst. */
    public static @Nullable Vein vein(ServerLevel level, BlockPos face) {
        Ore ore = catalystOre(level, face);
        if (ore == null) return null;
        MinecraftServer server = level.getServer();
        int perPlayer = cap(server, ore, SkyblockConfig.get());
        if (!SkyblockConfig.get().catalystBudgetsEnabled) {
            Block catalyst = level.getBlockState(face.below()).getBlock();
            Def def = MINERALS.get(forged(catalyst));
            // A forged mineral reports life 0, shown as -1, since it does not wear.
            int life = def != null && catalyst == forged(catalyst)
                    ? def.life().applyAsInt(SkyblockConfig.get()) : 0;
            String kind = def == null ? ore.kind() : def.kind();
            if (ore == NETHER_GOLD) life = SkyblockConfig.get().netherGoldLife;
            if (ore == DEBRIS) {
                // A forged netherite catalyst does not wear.
                life = Skyforge.base(level.getBlockState(face.below(2)).getBlock()) != null
                        ? 0 : SkyblockConfig.get().netheriteLife;
                kind = "netherite";
            }
            // Without budgets, left is life minus the uses so far, floored at 0; cap is negative
            // so callers can tell life from a budget count, and -1 when there is no wear.
            if (life > 0) life = Pacts.catalystLife(server, life);
            return new Vein(ore.kind(), life > 0 ? Math.max(0, life
                    - CatalystWear.get(server).used(kind)) : -1,
                    -Math.max(1, life), false, sealedName(server, ore));
        }
        // With budgets, left is the whole ores currently available, and cap is the per-player cap
        // times the weighted player count, rounded: 20 per player and 1.5 players gives 30.
        double key = BudgetState.get(server).available(server, "ore:" + ore.kind(), perPlayer,
                capPlayers(server));
        return new Vein(ore.kind(), (int) Math.floor(key),
                (int) Math.round(perPlayer * capPlayers(server)), VeinClock.resting(level, face),
                sealedName(server, ore));
    }

    /**
     * The generator face a looked-at block belongs to: the block itself or one up to two
     * above it, preferring known generated faces over lava-adjacent ones.
     */
    public static @Nullable BlockPos faceAt(ServerLevel level, BlockPos looked) {
        // The first pass prefers faces already seen forming blocks, so a lava-side block above one
        // cannot win over it.
        for (int up = 0; up <= 2; up++) {
            BlockPos face = looked.above(up);
            if (VeinClock.known(level, face) && catalystOre(level, face) != null) return face;
        }
        for (int up = 0; up <= 2; up++) {
            BlockPos face = looked.above(up);
            if (catalystOre(level, face) != null && isGeneratorFace(level, face)) return face;
        }
        return null;
    }

    /** The ore the catalyst below a face aims at, or null. */
    private static @Nullable Ore catalystOre(ServerLevel level, BlockPos face) {
        Block catalyst = level.getBlockState(face.below()).getBlock();
        Block printed = forged(catalyst);
        if (COPPER_STAGES.containsKey(printed)) return COPPER;
        Def def = MINERALS.get(printed);
        if (def != null) return def.ore();
        if (printed != Blocks.SOUL_SOIL) return null;
        catalyst = forged(level.getBlockState(face.below(2)).getBlock());
        return catalyst == Blocks.GOLD_BLOCK ? NETHER_GOLD
                : catalyst == Blocks.QUARTZ_BLOCK ? QUARTZ
                : catalyst == Blocks.NETHERITE_BLOCK ? DEBRIS : null;
    }

    /**
     * Takes one ore of {@code kind} from its budget, as a generator would. Returns whether
     * the budget allowed it; unknown kinds throw.
     */
    public static boolean takeOre(ServerLevel level, BlockPos pos, String kind) {
        for (Ore ore : ORES) {
            if (ore.kind().equals(kind)) return allowed(level, pos, ore, SkyblockConfig.get());
        }
        throw new IllegalArgumentException("no ore cap " + kind);
    }

    /**
     * The budget gate: a denied take marks the kind resting and tells nearby players;
     * an allowed one clears the resting mark.
     */
    private static boolean allowed(ServerLevel level, BlockPos pos, Ore ore, SkyblockConfig cfg) {
        MinecraftServer server = level.getServer();
        if (cfg.catalystBudgetsEnabled
                && !BudgetState.get(server).take(server, "ore:" + ore.kind(),
                    cap(server, ore, cfg), capPlayers(server))) {
            resting(level, pos, ore, cfg);
            return false;
        }
        // Any allowed take clears the resting mark, so the next exhaustion messages again.
        RESTING.remove(ore.kind());
        return true;
    }

    private static void resting(ServerLevel level, BlockPos pos, Ore ore, SkyblockConfig cfg) {
        // Set.add returns false when the kind is already resting, which limits the message to once
        // per exhaustion.
        if (!RESTING.add(ore.kind()) || !cfg.catalystMessages) return;
        MinecraftServer server = level.getServer();
        int perHour = (int) Math.round(cap(server, ore, cfg) * capPlayers(server));
        long ticks = BudgetState.get(server).ticksUntilOne(server, "ore:" + ore.kind(),
                cap(server, ore, cfg), capPlayers(server));
        // Ticks round up to whole seconds, 41 ticks giving 3 seconds; Long.MAX_VALUE means the
        // budget never refills and shows as 0:00.
        long seconds = ticks == Long.MAX_VALUE ? 0 : (ticks + 19) / 20;
        String next = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        Component rest = Component.translatable(
                "message.ultimateskyblock.vein_resting",
                ore.normal().getName(), perHour, next);
        for (ServerPlayer p : level.players()) {
            if (p.blockPosition().closerThan(pos, 16)) Overlay.send(p, rest);
        }
    }

    /** Is this ore kind's budget currently exhausted? */
    public static boolean resting(String kind) {
        return RESTING.contains(kind);
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RESTING.clear());
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                mined(sl, pos, state, sp);
            }
        });
        VeinClock.register();
        Stonecaller.register();
    }

    /** A player placed a block: one or two below a generator face with a catalyst, it
     *  counts as trying a catalyst. */
    public static void placed(ServerLevel level, BlockPos pos, @Nullable Player who) {
        if (!(who instanceof ServerPlayer sp) || sp.isSpectator()
                || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }
        for (int up = 1; up <= 2; up++) {
            BlockPos face = pos.above(up);
            if (catalystOre(level, face) != null && isGeneratorFace(level, face)) {
                Hints.deed(sp, "catalyst_tried");
                return;
            }
        }
    }

    /** A player broke a generator output on a known catalyst face. */
    static void mined(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        if (!isOutput(state) || player.isSpectator()
                || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }
        if (GeneratorSpeed.justRemoved(level, pos) && catalystOre(level, pos) != null) {
            Hints.deed(player, "catalyst_tried");
        }
        return;
    }

    /** The configured per-player-hour caps. */
    public static List<OreCap> oreCaps() {
        SkyblockConfig cfg = SkyblockConfig.get();
        return ORES.stream().map(o -> new OreCap(o.kind(), o.normal(), o.cap().applyAsInt(cfg))).toList();
    }

    /** The caps as adjusted by the server's pacts. */
    public static List<OreCap> oreCaps(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return ORES.stream().map(o -> new OreCap(o.kind(), o.normal(), cap(server, o, cfg))).toList();
    }

    /**
     * The player count budgets scale with, weighted by the online players' mining
     * levels; never below one.
     */
    private static double capPlayers(MinecraftServer server) {
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        int[] levels = new int[online.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = Skills.level(online.get(i), Skill.MINING);
        }
        // Never below one, so an empty server still has a budget of one player's cap.
        return Math.max(1.0, OreCaps.players(levels,
                SkyblockConfig.get().oreCapPerMiningLevelPercent));
    }

    private static int cap(MinecraftServer server, Ore ore, SkyblockConfig cfg) {
        return Pacts.oreCap(server, ore.kind(), ore.cap().applyAsInt(cfg));
    }

    private static BlockState ore(ServerLevel level, BlockPos pos, Block ore, @Nullable String catalyst) {
        VeinClock.oreProduced(level, pos);
        for (Listener listener : LISTENERS) listener.onOre(level, pos, ore, catalyst);
        return ore.defaultBlockState();
    }

    /** The base block of a Skyforge-forged block, or the block itself. */
    private static Block forged(Block printed) {
        Block base = Skyforge.base(printed);
        return base != null ? base : printed;
    }

    /**
     * Wears the catalyst by one use; once it reaches {@code life} uses it crumbles into
     * {@code crumbled}. Nearby players are told when messages are enabled.
     */
    private static void wear(ServerLevel level, BlockPos catalystPos, String kind, int life,
                             Block crumbled, Block catalyst) {
        // A life of zero or less means the catalyst never wears; nothing is counted or shown.
        if (life <= 0) return;
        if (Oaths.keeper(level, catalystPos)) return;
        // The use count is kept per kind, not per block position, so all catalysts of one kind
        // share it.
        int used = CatalystWear.get(level.getServer()).add(kind, life);
        CatalystGauge.worn(level, kind);
        Component name = catalyst.getName();
        // At or past life the catalyst is replaced; used counts above life are not reset here.
        boolean crumbles = used >= life;
        if (crumbles) {
            // Block break particles and sound of the catalyst.
            level.levelEvent(2001, catalystPos, Block.getId(level.getBlockState(catalystPos)));
            level.setBlockAndUpdate(catalystPos, crumbled.defaultBlockState());
            level.playSound(null, catalystPos, Sfx.CATALYST_CRUMBLE, SoundSource.BLOCKS, 1, 1);
        }
        if (SkyblockConfig.get().catalystMessages) {
            Component line = crumbles
                    ? Component.translatable(
                            "message.ultimateskyblock.catalyst_crumbled", name)
                    : Component.translatable(
                            "message.ultimateskyblock.catalyst_wear", name,
                            life - used, life);
            for (ServerPlayer p : level.players()) {
                if (p.blockPosition().closerThan(catalystPos, 16)) {
                    Overlay.send(p, line);
                }
            }
        }
    }

    private static boolean roll(RandomSource random, double percent) {
        // Percent is on a 0–100 scale; values at or above 100 always hit, and 0 or less never
        // does.
        return random.nextDouble() * 100 < percent;
    }
}
