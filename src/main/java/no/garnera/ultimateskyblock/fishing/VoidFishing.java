package no.garnera.ultimateskyblock.fishing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.boss.encounter.AbyssGulper;
import no.garnera.ultimateskyblock.boss.encounter.Moonmaw;
import no.garnera.ultimateskyblock.callback.Crates;
import no.garnera.ultimateskyblock.eater.Pull;
import no.garnera.ultimateskyblock.lore.LinkRules;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.network.DecksPayload;
import no.garnera.ultimateskyblock.network.LandPayload;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/** Fishing in the dark: out past the edges of the island you fish into the void, and what comes up is not what swims in the sea. */
public final class VoidFishing {

    /** How many blocks below the bobber must be empty for the spot to count as void. */
    public static final int VOID_DEPTH = 48;
    private static final int BEAM_TICKS = 20;
    private static final int RARE_BEAM_TICKS = 60;

    /** Horizontal distance within which a throw needs no arc over an edge. */
    private static final double THROW_EDGE = 1.5;
    /** Flight times tried in order; the first whose arc clears the edge is used. */
    private static final int[] THROW_TICKS = {30, 40, 50, 60, 80};
    private static final double ITEM_GRAVITY = 0.04;
    private static final double ITEM_DRAG = 0.98;

    private VoidFishing() {}

    /** What a void bite can be. {@link #TABLE} holds the four categories rolled from the loot tables. */
    public enum Category {
        JUNK, EARTH, LIFE, SALVAGE, SPECIES, HORROR, LEGEND, PULL, BOSS;

        public static final Category[] TABLE = {JUNK, EARTH, LIFE, SALVAGE};

        public boolean table() {
            return this != SPECIES && this != HORROR && this != LEGEND && this != PULL && this != BOSS;
        }

        /** The kind of fight a bite of this category puts up. */
        public Tug tug() {
            return switch (this) {
                case SPECIES -> Tug.RUN;
                case HORROR, PULL, BOSS -> Tug.THRASH;
                case LEGEND -> Tug.RISE;
                case EARTH -> Tug.PLUNGE;
                case SALVAGE -> Tug.DRAG;
                default -> Tug.FLICK;
            };
        }
    }

    /** A decided bite: what it is and what it carries. */
    public record Outcome(
            Category category,
            List<ItemStack> items,
            @Nullable Species species,
            @Nullable Dealt card,
            boolean firstCast,
            boolean run,
            @Nullable String boss
    ) {
        public Outcome(Category category, List<ItemStack> items, @Nullable Species species, @Nullable Dealt card, boolean firstCast) {
            this(category, items, species, card, firstCast, false, null);
        }

        public Outcome(Category category, List<ItemStack> items, @Nullable Species species, @Nullable Dealt card, boolean firstCast, boolean run) {
            this(category, items, species, card, firstCast, run, null);
        }

        /** A boss bite, naming the boss that {@link #land} hands it to. */
        public static Outcome bossBite(String boss) {
            return new Outcome(Category.BOSS, List.of(), null, null, false, false, boss);
        }

        /** The fight this bite puts up, by category. */
        public Tug tug() {
            return category.tug();
        }
    }

    /** A hooked line: who is fishing, where the bobber is, and with what rod. */
    public record Line(ServerLevel level, ServerPlayer angler, LootParams params, BlockPos bobber, int luck, ItemStack rod) {

        /** The catch context for species rolls. */
        public Species.Where where() {
            int hung = angler.fishing instanceof VoidBobber hook ? hook.ultimateskyblock$hung() : 0;
            return new Species.Where(level, bobber, angler.getY(), rod, hung, Shoals.inShoal(level, angler.getUUID(), bobber));
        }
    }

    /** What landed, for whatever keeps count of catches. */
    public interface Listener {
        void onCatch(ServerPlayer angler, Category category, List<ItemStack> items);
    }

    private static final List<Listener> LISTENERS = new ArrayList<>();

    /** Told of every landed catch, with its grade and whether it was reeled clean. */
    public interface Landed {
        void onLand(ServerPlayer angler, Outcome outcome, Grade grade, boolean clean, List<ItemStack> items);
    }

    private static final List<Landed> LANDED = new ArrayList<>();

    /** Clean reels in a row per angler. */
    private static final Map<UUID, Integer> STREAKS = new HashMap<>();

    /** Particle columns rising from where salvage was landed. */
    private static final List<Beam> BEAMS = new ArrayList<>();

    private record Beam(ResourceKey<Level> dimension, Vec3 pos, int ticks, boolean rare) {}

    private static volatile Map<String, Deck> decks = Map.of();

    public static void register() {
        Grade.register();
        FishingSounds.register();
        Tide.register();
        Surge.register();
        Shoals.register();
        Journal.register();
        Horrors.register();
        Legends.register();
        ServerLifecycleEvents.SERVER_STARTED.register(VoidFishing::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
        ServerTickEvents.END_SERVER_TICK.register(VoidFishing::beams);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {STREAKS.clear(); BEAMS.clear();});
    }

    /** Decks load before the species. */
    private static void load(MinecraftServer server) {
        loadDecks(server);
        Species.load(server);
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    public static void listen(Landed listener) {
        LANDED.add(listener);
    }

    /**
     * Sets an item's velocity so it arcs to the angler's hand, using the shortest flight time from
     * {@link #THROW_TICKS} whose arc clears the edge. Inside {@link #THROW_EDGE} any time will do.
     */
    public static void throwTo(ItemEntity item, Entity angler) {
        // Aims the throw so the item falls into the angler's hand. It tries the flight times in
        // THROW_TICKS from shortest to longest and uses the first one that clears the edge. The
        // model follows item physics: gravity is taken off the velocity each tick, the item moves,
        // and then the velocity is multiplied by ITEM_DRAG.
        double dx = angler.getX() - item.getX();
        // The target is half a block above the angler's feet, so the item arrives at about hand
        // height rather than at the ground.
        double dy = angler.getY() + 0.5 - item.getY();
        double dz = angler.getZ() - item.getZ();
        double out = Math.sqrt(dx * dx + dz * dz);
        // This is the fallback when no flight time clears the edge. Starting from the last entry
        // makes the fallback the slowest, highest arc.
        int ticks = THROW_TICKS[THROW_TICKS.length - 1];
        for (int t : THROW_TICKS) {
            if (clears(out, dy, t)) {
                ticks = t;
                break;
            }
        }
        // If no flight time clears, the longest one is used.
        double reach = (1 - Math.pow(ITEM_DRAG, ticks)) / (1 - ITEM_DRAG);
        // fall is the terminal fall speed, 0.04 / 0.02 = 2.0 blocks per tick. The vertical
        // solution is written as a drift toward that speed.
        double fall = ITEM_GRAVITY / (1 - ITEM_DRAG);
        // Horizontal speed is the distance divided by reach. The vertical term solves for a drop
        // of exactly dy after the chosen number of ticks. The + ITEM_GRAVITY covers the gravity
        // taken off before the first move.
        item.setDeltaMovement(
                dx / reach,
                (dy + fall * ticks) / reach - fall + ITEM_GRAVITY,
                dz / reach);
    }

    /**
     * Whether a throw with the given flight time is at least half a block above the target height
     * by the time it has covered all but {@link #THROW_EDGE} of the horizontal distance.
     */
    private static boolean clears(double out, double dy, int ticks) {
        // Within THROW_EDGE horizontally there is no edge to clear, so every flight time passes.
        // throwTo then takes the first one, 30 ticks.
        if (out <= THROW_EDGE) {
            return true;
        }
        double reach = (1 - Math.pow(ITEM_DRAG, ticks)) / (1 - ITEM_DRAG);
        double fall = ITEM_GRAVITY / (1 - ITEM_DRAG);
        // This solves for the fractional tick t at which the horizontal travel reaches out -
        // THROW_EDGE, the point just short of the angler. At that tick the arc has to be above the
        // lip.
        double t = Math.log(1 - (out - THROW_EDGE) / out * (1 - Math.pow(ITEM_DRAG, ticks)))
                / Math.log(ITEM_DRAG);
        // The height reached at tick t uses the same closed form as the launch velocity in
        // throwTo. The two must stay in step if either one is changed.
        double rise = (dy + fall * ticks) / reach * (1 - Math.pow(ITEM_DRAG, t)) / (1 - ITEM_DRAG) - fall * t;
        // The arc must be at least half a block above the target height at that point, or the item
        // would clip the edge.
        return rise >= dy + 0.5;
    }

    /** The world is empty below this bobber for {@link #VOID_DEPTH} blocks or down to the floor of the dimension. */
    public static boolean overVoid(ServerLevel level, BlockPos from) {
        // The position is mutable, so each step moves it down one block with no new objects made.
        BlockPos.MutableBlockPos pos = from.mutable();
        for (int i = 0; i < VOID_DEPTH; i++) {
            // Reaching the dimension floor counts as void even if fewer than VOID_DEPTH blocks
            // were checked. The bottom of the world is empty below.
            if (pos.getY() <= level.getMinY()) {
                return true;
            }
            // Only air counts as empty. Water, leaves or any other block within the depth means
            // the spot is not over the void.
            if (!level.getBlockState(pos.move(0, -1, 0)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Decides what a bite over the void brings, walking the {@link BiteOrder} steps until one decides. */
    public static Outcome bite(Line line, boolean firstCast) {
        RandomSource random = line.level().getRandom();
        // Steps are tried in BiteOrder order, and the first one that returns a non-null outcome
        // decides the bite.
        Outcome bite = BiteOrder.walk(kind -> decide(kind, line, firstCast, random));
        // SPECIES is terminal under walk, so reaching the end with nothing is a bug, not a missing outcome.
        if (bite == null) {
            throw new IllegalStateException("the SPECIES step of BiteOrder always decides");
        }
        return bite;
    }

    /** The decision of one {@link BiteOrder} step, or null to pass to the next. */
    private static @Nullable Outcome decide(BiteOrder.Kind kind, Line line, boolean firstCast, RandomSource random) {
        return switch (kind) {
            case RE_BITE -> {
                // A re-bite may roll as a full table bite with junk removed. That is checked
                // before the species re-bite, so it wins when both apply.
                if (AnglingPerks.rebitesAsTable(line.angler().fishing)) {
                    yield tableBite(line, true);
                }
                if (AnglingPerks.isRebite(line.angler().fishing)) {
                    Species species = AnglingPerks.species(line, random);
                    // If no species can be picked here, the re-bite falls back to the first
                    // species.
                    yield new Outcome(Category.SPECIES, List.of(), species == null ? Species.first() : species, null, false);
                }
                yield null;
            }
            case HOT_WATER -> {
                // A hot-water run never happens on a First Cast. Its outcome is flagged run =
                // true.
                if (!firstCast && AnglerOath.run(line, random) instanceof Species run) {
                    yield new Outcome(Category.SPECIES, List.of(), run, null, false, true);
                }
                yield null;
            }
            case HORROR -> {
                Outcome horror = Horrors.bite(line, firstCast);
                // Horror, pull and boss bites all call Tide.owe for the angler. That is the tide
                // cost of a special bite.
                if (horror != null) Tide.owe(line.angler());
                yield horror;
            }
            case PULL -> {
                // No pull on a First Cast.
                Outcome pulled = firstCast ? null : Pull.maybe(line);
                if (pulled != null) Tide.owe(line.angler());
                yield pulled;
            }
            // No boss bites on a First Cast; Moonmaw is tried before the Abyss Gulper.
            case BOSS -> {
                Outcome boss = firstCast ? null : Moonmaw.bite(line);
                // The Abyss Gulper is only asked when Moonmaw declined. At most one boss bites per
                // cast.
                if (boss == null && !firstCast) boss = AbyssGulper.bite(line);
                if (boss != null) Tide.owe(line.angler());
                yield boss;
            }
            case FIRST_CAST -> {
                Species first = Species.first();
                // This step decides only on a First Cast, and only if a first species exists.
                // Otherwise the walk goes on.
                yield !firstCast || first == null ? null : new Outcome(Category.SPECIES, List.of(), first, null, true);
            }
            case TABLE -> {
                // Tide.spend gives the chance of a table bite.
                double table = Tide.spend(line.angler());
                // The chance comes from Tide.spend, which is called every time this step is
                // reached, whether or not the roll succeeds.
                yield random.nextDouble() < table ? tableBite(line) : null;
            }
            // This step may return null and pass the decision on.
            case LEGEND -> Legends.rise(line, random);
            default -> {
                Species species = AnglingPerks.species(line, random);
                // This is the terminal step. It always yields an outcome, falling back to a table
                // bite when no species is picked.
                yield species == null ? tableBite(line) : new Outcome(Category.SPECIES, List.of(), species, null, false);
            }
        };
    }

    /** A table catch: rolls a category from the tide weights and deals or loots it. */
    public static Outcome tableBite(Line line) {
        return tableBite(line, false);
    }

    /** A table catch; with {@code noJunk} the junk share is zeroed. */
    static Outcome tableBite(Line line, boolean noJunk) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerLevel level = line.level();
        RandomSource random = level.getRandom();
        SalvageState salvage = SalvageState.get(level.getServer());
        UUID id = line.angler().getUUID();

        // The weights are indexed the same way as Category.TABLE: 0 JUNK, 1 EARTH, 2 LIFE, 3
        // SALVAGE. That is why index 3 is the salvage weight and index 0 is the junk share.
        int[] weights = Tide.weights(line.luck());
        double lifeShare = FishingRules.lifeShare(weights, cfg.voidLifeShare);
        // Inside a squall the salvage weight is scaled.
        if (cfg.perksEnabled && Squalls.inside(level, line.bobber())) {
            weights[3] = Squalls.salvageWeight(weights[3], true, cfg.squallSalvageFactor);
        }
        double[] shares = FishingRules.tableShares(weights, lifeShare);
        if (noJunk) {
            shares[0] = 0;
        }
        Category category = Category.TABLE[FishingRules.pick(shares, random.nextDouble())];
        int dry = salvage.dryCatches(id);
        // The pity check can force SALVAGE after enough dry catches. The first-salvage pity and
        // the regular pity are separate settings.
        if (category != Category.SALVAGE && FishingRules.pityDue(dry, salvage.firstDealt(id),
                cfg.salvageFirstPity, cfg.salvagePity, cfg.voidLifeShare)) {
            category = Category.SALVAGE;
        }
        // An earthbound angler only catches junk; salvage with no eligible deck falls back to LIFE.
        if (Oaths.earthbound(line.angler())) {
            // Being earthbound overrides everything, including pity. The salvage fallback below
            // only runs for anglers who are not earthbound.
            category = Category.JUNK;
        } else if (category == Category.SALVAGE && eligible(level, line.bobber()).isEmpty()) {
            category = Category.LIFE;
        }

        if (category == Category.SALVAGE) {
            // The card is only peeked here. It is taken from the deck later, in landSalvage, when
            // the catch actually lands.
            Dealt card = look(level, line.bobber(), random);
            return new Outcome(category, cardItems(level, card, line.params()), null, card, false);
        }
        List<ItemStack> caught = AnglingPerks.plunge(line, category, table(level, category, line.params()));
        return new Outcome(category, Crates.maybe(line, category, caught), null, null, false);
    }

    /** Carries the outcome to the angler: items, XP, journal, notes, sounds and listeners. */
    public static List<ItemStack> land(Line line, Outcome outcome, boolean clean, Bait bait) {
        return land(line, outcome, clean, bait, false);
    }

    /**
     * With {@code cache}, a clean reel also lands a void cache and multiplies the XP; an unclean
     * reel lets the cache slip.
     */
    public static List<ItemStack> land(Line line, Outcome outcome, boolean clean, Bait bait, boolean cache) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerPlayer angler = line.angler();
        ServerLevel level = line.level();
        RandomSource random = level.getRandom();

        // Only junk, earth and life catches count as dry catches. Salvage resets the count in
        // landSalvage, and earthbound anglers never build one up.
        if (outcome.category().table() && outcome.category() != Category.SALVAGE && !Oaths.earthbound(angler)) {
            SalvageState salvage = SalvageState.get(level.getServer());
            salvage.setDryCatches(angler.getUUID(), salvage.dryCatches(angler.getUUID()) + 1);
        }

        // This is called for every catch. An unclean reel clears the streak.
        int streak = streak(angler, clean);
        boolean streaking = clean && streak >= cfg.streakThreshold;

        if (streaking) {
            Hints.deed(angler, "clean_streak");
        }

        List<LandPayload.Note> notes = new ArrayList<>();
        Grade grade = Grade.COMMON;
        List<ItemStack> items = switch (outcome.category()) {
            case SALVAGE -> landSalvage(line, outcome, notes);
            case SPECIES -> {
                Species species = outcome.species();
                // Clean reels, and more so streaks, roll the grade more times; live bait adds more rolls.
                grade = species == null ? Grade.COMMON
                        : SpeciesRoll.grade(level.getServer(), angler.getUUID(),
                                (clean ? (streaking ? cfg.streakGradeRolls : cfg.cleanGradeRolls) : 1)
                                        + (bait == Bait.VOIDLING ? Math.max(0, cfg.liveBaitGradeRolls) : 0),
                                random);
                yield species == null ? List.of() : landSpecies(line, outcome, species, grade, clean, notes);
            }
            case HORROR -> Horrors.land(line, outcome);
            case LEGEND -> List.of();
            // Any boss name other than "abyss_gulper" is handed to Moonmaw, including a null name.
            case BOSS -> "abyss_gulper".equals(outcome.boss())
                    ? AbyssGulper.land(line, outcome)
                    : Moonmaw.land(line, outcome);
            default -> {
                List<ItemStack> caught = new ArrayList<>(outcome.items());
                AnglingPerks.doubleCatch(line, outcome.category(), caught);
                yield caught;
            }
        };
        // Horrors, legends and bosses don't count toward the depth bands.
        if (outcome.category() != Category.HORROR && outcome.category() != Category.LEGEND
                && outcome.category() != Category.BOSS) {
            DepthBands.landed(line);
        }
        // The perk hook may replace the item list, so items is reassigned from its result.
        items = AnglingPerks.landed(line, outcome, grade, clean, items);

        // On a clean reel, each shoal member here lands a twin fish: the angler's joins the returned
        // items, anyone else's is dropped at their feet.
        if (clean) {
            // Members who are offline are skipped. The angler may be in this list too, and their
            // twin fish joins the returned items.
            for (UUID id : Shoals.landedClean(level, angler, line.bobber())) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
                if (player == null) {
                    continue;
                }
                List<ItemStack> bonus = twinFish(line, player);
                if (player == angler) {
                    // The list is copied before adding, because items may be an immutable list
                    // returned by an earlier step.
                    items = new ArrayList<>(items);
                    items.addAll(bonus);
                } else {
                    for (ItemStack stack : bonus) {
                        ItemEntity entity = new ItemEntity(player.level(), player.getX(), player.getY() + 0.5, player.getZ(), stack);
                        // The twin fish can be picked up at once by the member it drops at.
                        entity.setNoPickUpDelay();
                        player.level().addFreshEntity(entity);
                    }
                }
            }
        }

        // Species XP scales with grade; other catches use the flat per-category XP.
        double xp = outcome.category() == Category.SPECIES
                ? cfg.speciesXp[Math.min(grade.ordinal(), cfg.speciesXp.length - 1)]
                : SkillSources.catchXp(outcome.category().name().toLowerCase(Locale.ROOT));

        if (clean) {
            xp *= streaking ? cfg.streakXpMultiplier : cfg.cleanXpMultiplier;
            level.playSound(null, angler.blockPosition(), FishingSounds.CLEAN,
                    SoundSource.PLAYERS, 0.7f, 1.0f + 0.1f * Math.min(streak, 10));
            // A glint at the bobber, wider once the streak reaches three.
            Signals.emit(level, line.bobber(), Signals.Tier.NOTABLE, Signals.cue("bobber.glint"),
                    streak >= 3 ? 16 : 8);
        }

        VoidCache.Cache cached = null;
        if (cache) {
            if (clean) {
                cached = VoidCache.land(line);
                // The cache multiplier stacks on top of the clean or streak multiplier.
                xp *= cfg.cacheXpMultiplier;
            } else {
                VoidCache.slipped(angler, level, line.bobber());
            }
        }

        // Fractional XP is rounded only here, after every multiplier has been applied.
        Skills.award(angler, Skill.ANGLING, (int) Math.round(xp));
        Hints.deed(angler, "void_catch");
        Journal.reeled(angler, outcome.tug());
        // A free reel keeps the bait.
        if (!TackleBox.freeReel(angler, clean)) {
            bait.use(angler);
        }
        for (Listener listener : LISTENERS) {
            listener.onCatch(angler, outcome.category(), items);
        }
        for (Landed listener : LANDED) {
            listener.onLand(angler, outcome, grade, clean, items);
        }

        if (ServerPlayNetworking.canSend(angler, LandPayload.TYPE)) {
            // The streak shown to the client is 0 on an unclean reel.
            ServerPlayNetworking.send(angler, new LandPayload(clean, clean ? streak : 0, notes));
        }
        if (cached != null) {
            // Cache items are added after the listeners and the payload have run, so those see the
            // catch without the cache.
            items = new ArrayList<>(items);
            items.addAll(cached.items());
        }
        return items;
    }

    /**
     * A shoal member's own species catch at the shared bobber: picked from where they stand, graded
     * with two rolls, landed as theirs and awarded its XP.
     */
    private static List<ItemStack> twinFish(Line line, ServerPlayer player) {
        ServerLevel level = line.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        ItemStack rod = player.getMainHandItem().is(Items.FISHING_ROD) ? player.getMainHandItem()
                : player.getOffhandItem();
        Species species = Species.pick(
                new Species.Where(level, line.bobber(), player.getY(), rod, 0, true), level.getRandom());
        if (species == null) {
            return List.of();
        }
        // Grade rolls are fixed at two, whatever the member's streak or bait.
        Grade grade = SpeciesRoll.grade(level.getServer(), player.getUUID(), 2, level.getRandom());
        Line theirs = new Line(level, player, line.params(), line.bobber(), line.luck(), rod);
        List<ItemStack> fish = landSpecies(theirs, new Outcome(Category.SPECIES, List.of(), species, null, false),
                species, grade, false, new ArrayList<>());
        Skills.award(player, Skill.ANGLING,
                Math.round(cfg.speciesXp[Math.min(grade.ordinal(), cfg.speciesXp.length - 1)]));
        return fish;
    }

    /**
     * Lands a species fish: its size, the journal entry and record, progress, the fish item itself
     * and the toasts and keepsake message that go with it.
     */
    private static List<ItemStack> landSpecies(Line line, Outcome outcome, Species species, Grade grade,
                                               boolean clean, List<LandPayload.Note> notes) {
        ServerPlayer angler = line.angler();
        ServerLevel level = line.level();
        JournalState journal = JournalState.get(level.getServer());
        int size = AnglerOath.size(angler, species, grade, clean, level.getRandom());
        // This is read before journal.caught, which records this catch. Read afterwards, the count
        // would never be 0.
        boolean firstOfKind = journal.of(angler.getUUID()).count(species.id()) == 0;
        // In-game day, starting at 1. A clock of 0 is day 1, and 30,000 ticks is day 2.
        int day = (int) (level.getServer().overworld().getOverworldClockTime() / 24_000L + 1L);
        boolean record = journal.caught(angler.getUUID(), angler.getName().getString(), species.id(), grade, size, day);
        Progress.distinct(angler, "void_species", species.id());
        Links.atom(level.getServer(), LinkRules.caught(species.id()));
        Telemetry.first(level.getServer(), "species_first", species.id(), angler);
        ItemStack fish = grade.apply(new ItemStack(species.item()), size);
        // First Casts never mutate.
        if (!outcome.firstCast()) {
            // The depth band index is taken from the line and passed to Mutation.maybe.
            fish = Mutation.maybe(line, species, fish, DepthBands.of(line).index());
        }

        if (outcome.firstCast()) {
            journal.setFirstCast(angler.getUUID(), true);
            notes.add(new LandPayload.Note(Component.translatable("toast.ultimateskyblock.first_cast.title"),
                    Component.translatable("toast.ultimateskyblock.first_cast",
                            Component.keybind("key.ultimateskyblock.skills")),
                    fish.copy()));
        } else if (firstOfKind) {
            notes.add(new LandPayload.Note(Component.translatable("toast.ultimateskyblock.new_species"),
                    species.displayName(), fish.copy()));
        }
        if (record) {
            notes.add(new LandPayload.Note(Component.translatable("toast.ultimateskyblock.crew_record.title"),
                    Component.translatable("toast.ultimateskyblock.crew_record",
                            species.displayName(), size, day),
                    fish.copy()));
        }

        if (grade.keepsake()) {
            Overlay.send(angler, Component.translatable("message.ultimateskyblock.keepsake",
                    grade.displayName(), species.displayName(), size).withStyle(grade.colour()));
        }

        Journal.send(angler);
        Surge.roll(level, line.bobber(), angler, clean);
        return List.of(fish);
    }

    /** Lands a plain table bite, not reeled clean and with no bait. */
    public static List<ItemStack> reelIn(ServerLevel level, ServerPlayer player, LootParams params, BlockPos bobber, int luck) {
        // The rod is the loot context's TOOL, or an empty stack when there is none.
        ItemStack rod = params.contextMap().get(LootContextParams.TOOL) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        Line line = new Line(level, player, params, bobber, luck, rod);
        return land(line, tableBite(line), false, Bait.NONE);
    }

    private static int streak(ServerPlayer angler, boolean clean) {
        if (!clean) {
            STREAKS.remove(angler.getUUID());
            return 0;
        }
        // merge returns the new count, so the first clean reel gives 1.
        return STREAKS.merge(angler.getUUID(), 1, Integer::sum);
    }

    public static int streak(ServerPlayer angler) {
        return STREAKS.getOrDefault(angler.getUUID(), 0);
    }

    /** Tells the listeners about an outcome that lands no items. */
    public static void tell(ServerPlayer angler, Outcome outcome) {
        for (Listener listener : LISTENERS) {
            listener.onCatch(angler, outcome.category(), List.of());
        }
        for (Landed listener : LANDED) {
            listener.onLand(angler, outcome, Grade.COMMON, false, List.of());
        }
    }

    /** Rolls a table category straight from the tide weights. */
    public static Category roll(RandomSource random, int luck, SkyblockConfig cfg) {
        // Unlike tableBite, this roll applies no life share, squall or pity. It uses the raw tide
        // weights.
        int[] weights = Tide.weights(luck);
        double[] shares = new double[weights.length];
        for (int i = 0; i < weights.length; i++) {
            shares[i] = weights[i];
        }
        return Category.TABLE[FishingRules.pick(shares, random.nextDouble())];
    }

    static List<ItemStack> table(ServerLevel level, Category category, LootParams params) {
        // This maps a category to its loot table. For example, EARTH reads
        // ultimateskyblock:gameplay/void_fishing/earth.
        return loot(level, "gameplay/void_fishing/" + category.name().toLowerCase(Locale.ROOT), params);
    }

    static List<ItemStack> loot(ServerLevel level, String path, LootParams params) {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", path));
        return level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(params);
    }

    // --- Salvage --------------------------------------------------------------------------------

    /** One card out of a deck and what it holds. */
    private record Card(Optional<ItemStack> item, Optional<ResourceKey<LootTable>> table) {
        String key() {
            // An item card is keyed by its item id, a loot-table card by the table id. Cards with
            // the same key count as the same card when rarity and the catalogue are worked out.
            return item.map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                    .orElseGet(() -> table.orElseThrow().identifier().toString());
        }
    }

    /** A deck: where it is dealt, how often, and what is in it. Contents are declared once; draw state is the world's. */
    private record Deck(String name, Optional<HolderSet<Biome>> biomes, Optional<ResourceKey<Level>> dimension, int weight, List<Card> cards) {
        boolean applies(ServerLevel level, Holder<Biome> biome) {
            return dimension.map(d -> d.equals(level.dimension())).orElse(true)
                    && biomes.map(set -> set.contains(biome)).orElse(true);
        }

        /** A card is rare when no other card in the deck has its key. */
        boolean rare(int index) {
            String key = cards.get(index).key();
            // Rarity is worked out again on every call by scanning the whole deck.
            return cards.stream().filter(card -> card.key().equals(key)).count() == 1;
        }
    }

    /** A catch card out of the water, waiting to be turned. */
    public record Dealt(String deck, int index, String key, boolean rare) {}

    /** Reads every {@code salvage_deck/*.json} resource into the deck map. */
    private static void loadDecks(MinecraftServer server) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // A TreeMap keeps the decks in name order, so weighted picks walk them in a stable order.
        Map<String, Deck> loaded = new TreeMap<>();
        server.getResourceManager().listResources("salvage_deck", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            // The name is the path between salvage_deck/ and .json. For example,
            // salvage_deck/reef.json gives "reef", and subfolders stay in the name.
            String name = id.getPath().substring("salvage_deck/".length(), id.getPath().length() - ".json".length());
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Optional<HolderSet<Biome>> biomes = json.has("biomes")
                        ? Optional.of(RegistryCodecs.holderSet(Registries.BIOME).parse(ops, json.get("biomes")).getOrThrow()) : Optional.empty();
                Optional<ResourceKey<Level>> dimension = json.has("dimension")
                        ? Optional.of(ResourceKey.create(Registries.DIMENSION, Identifier.parse(json.get("dimension").getAsString()))) : Optional.empty();
                List<Card> cards = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray("cards")) {
                    JsonObject c = element.getAsJsonObject();
                    if (c.has("item")) {
                        cards.add(new Card(Optional.of(ItemStack.CODEC.parse(ops, c.get("item")).getOrThrow()), Optional.empty()));
                    } else {
                        // A card without "item" must have "loot_table". Otherwise the deck fails
                        // to load.
                        cards.add(new Card(Optional.empty(), Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(c.get("loot_table").getAsString())))));
                    }
                }
                loaded.put(name, new Deck(name, biomes, dimension, json.get("weight").getAsInt(), cards));
            } catch (IOException | RuntimeException e) {
                UltimateSkyblock.LOGGER.error("Could not load salvage deck {}", id, e);
            }
        });
        // The whole map is swapped in one volatile write, so readers see either the old decks or
        // the new ones, never a half-loaded map.
        decks = loaded;
        UltimateSkyblock.LOGGER.info("Loaded {} salvage decks", loaded.size());
    }

    /** The decks with cards that can be dealt at the bobber. */
    private static List<Deck> eligible(ServerLevel level, BlockPos bobber) {
        Holder<Biome> biome = level.getBiome(bobber);
        // Decks with no cards are left out, so tableBite falls back to LIFE instead of dealing
        // from an empty deck.
        return decks.values().stream().filter(d -> d.applies(level, biome) && !d.cards().isEmpty()).toList();
    }

    /** Picks a deck by weight and peeks its next card without taking it. */
    private static Dealt look(ServerLevel level, BlockPos bobber, RandomSource random) {
        // The caller must make sure this list is not empty. tableBite only gets here after that
        // check.
        List<Deck> eligible = eligible(level, bobber);
        int total = eligible.stream().mapToInt(Deck::weight).sum();
        // The bound is at least 1, because nextInt needs a positive bound. If every weight is 0,
        // the walk finds nothing and the last deck is used.
        int r = random.nextInt(Math.max(1, total));
        Deck deck = eligible.getLast();
        for (Deck d : eligible) {
            if (r < d.weight()) {
                deck = d;
                break;
            }
            r -= d.weight();
        }
        // peek returns an index without removing the card. The deck state lives in SalvageState,
        // per world.
        int index = SalvageState.get(level.getServer()).peek(deck.name(), deck.cards().size(), random);
        return new Dealt(deck.name(), index, deck.cards().get(index).key(), deck.rare(index));
    }

    /** What the card holds: its item, or a roll of its loot table. */
    private static List<ItemStack> cardItems(ServerLevel level, Dealt dealt, LootParams params) {
        // This assumes the deck still exists under the dealt name.
        Card card = decks.get(dealt.deck()).cards().get(dealt.index());
        if (card.item().isPresent()) {
            return List.of(card.item().get().copy());
        }
        return level.getServer().reloadableRegistries().getLootTable(card.table().orElseThrow()).getRandomItems(params);
    }

    /** Turns the dealt card: takes it from the deck, announces it and records it as seen. */
    private static List<ItemStack> landSalvage(Line line, Outcome outcome, List<LandPayload.Note> notes) {
        ServerLevel level = line.level();
        MinecraftServer server = level.getServer();
        ServerPlayer angler = line.angler();
        SalvageState salvage = SalvageState.get(server);
        Dealt dealt = outcome.card();
        List<ItemStack> items = outcome.items();
        Deck deck = dealt == null ? null : decks.get(dealt.deck());
        // This is read before setFirstDealt below, so it is true only on the angler's first
        // salvage ever.
        boolean first = !salvage.firstDealt(angler.getUUID());
        int dry = salvage.dryCatches(angler.getUUID());
        // Salvage ends the dry run that the pity counts.
        salvage.setDryCatches(angler.getUUID(), 0);
        salvage.setFirstDealt(angler.getUUID());
        if (first) {
            // Records how many dry catches came before the first salvage.
            Telemetry.note(server, "angling_first_salvage", String.valueOf(dry), angler);
        }
        // This happens for a SALVAGE outcome with no card, or one whose deck went away in a reload
        // between bite and land.
        if (deck == null) {
            // Without a deck there is nothing to turn; land the items as dealt.
            return items;
        }

        // If the peeked card is already gone, draw another.
        if (!salvage.take(dealt.deck(), dealt.index())) {
            int index = salvage.draw(deck.name(), deck.cards().size(), level.getRandom());
            dealt = new Dealt(deck.name(), index, deck.cards().get(index).key(), deck.rare(index));
            items = cardItems(level, dealt, line.params());
        }

        Component deckName = Component.translatable("deck.ultimateskyblock." + dealt.deck());
        // When the card landed nothing, "?" stands in for its name.
        Component card = items.isEmpty() ? Component.literal("?") : items.getFirst().getHoverName();
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.salvage", deckName, card)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // A rare card sounds a touch higher.
        level.playSound(null, angler.blockPosition(), FishingSounds.SALVAGE, SoundSource.PLAYERS, 1f, dealt.rare() ? 1.2f : 1f);
        Signals.emitToSplit(angler, angler.blockPosition(), line.bobber(), Signals.Tier.NOTABLE, Signals.cue("catch.salvage"));
        BEAMS.add(new Beam(level.dimension(), Vec3.atCenterOf(line.bobber()), dealt.rare() ? RARE_BEAM_TICKS : BEAM_TICKS, dealt.rare()));

        if (dealt.rare()) {
            // Rare cards are announced to the whole server.
            MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON,
                    Component.translatable("message.ultimateskyblock.salvage_rare", angler.getDisplayName(), card, deckName).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // see marks the card as seen, so this is true only the first time this server sees this
        // deck and key.
        boolean unseen = salvage.see(dealt.deck() + "/" + dealt.key()) && !items.isEmpty();
        // The first-salvage toast takes priority over the new-card toast.
        if (first && !items.isEmpty()) {
            notes.add(new LandPayload.Note(
                    Component.translatable("angling.ultimateskyblock.first_salvage"),
                    Component.translatable("angling.ultimateskyblock.first_salvage.line", card, deckName),
                    items.getFirst().copy()));
        } else if (unseen) {
            notes.add(new LandPayload.Note(Component.translatable("toast.ultimateskyblock.new_card"),
                    Component.translatable("toast.ultimateskyblock.new_card.line", card, deckName),
                    items.getFirst().copy()));
        }
        // A deck with 0 remaining has been dealt through, so the deck-turns toast is shown.
        if (salvage.remaining(dealt.deck()) == 0) {
            notes.add(new LandPayload.Note(Component.translatable("toast.ultimateskyblock.deck_turns"),
                    Component.translatable("toast.ultimateskyblock.deck_turns.line", deckName),
                    items.isEmpty() ? ItemStack.EMPTY : items.getFirst().copy()));
        }
        Journal.send(angler);
        return items;
    }

    /** Ticks the salvage beams: particles every other tick, dropped once their time is up. */
    private static void beams(MinecraftServer server) {
        if (BEAMS.isEmpty()) {
            return;
        }
        // The list is rebuilt rather than changed in place. A beam whose dimension is not loaded
        // is dropped.
        List<Beam> next = new ArrayList<>();
        for (Beam beam : BEAMS) {
            ServerLevel level = server.getLevel(beam.dimension());
            if (level == null) {
                continue;
            }
            // Particles and signals go out only on even tick counts, so about every other tick.
            if (beam.ticks() % 2 == 0) {
                for (int y = 0; y < 8; y++) {
                    level.sendParticles(ParticleTypes.WITCH, beam.pos().x, beam.pos().y + y * 0.75, beam.pos().z, 2, 0.08, 0.2, 0.08, 0.0);
                }
                // Signals up the column, stronger for a rare card.
                for (int k = 0; k < 3; k++) {
                    Signals.emit(level, BlockPos.containing(beam.pos().x, beam.pos().y + 1.0 + k * 1.2, beam.pos().z),
                            Signals.Tier.NOTABLE, Signals.cue("alchemy.salvage"), beam.rare() ? 2 : 1);
                }
            }
            // Each beam counts down once per tick. It is removed after the tick on which its count
            // reaches 1.
            if (beam.ticks() > 1) {
                next.add(new Beam(beam.dimension(), beam.pos(), beam.ticks() - 1, beam.rare()));
            }
        }
        BEAMS.clear();
        BEAMS.addAll(next);
    }

    /** Names of the decks dealable at this position. */
    public static List<String> decksAt(ServerLevel level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        return decks.values().stream().filter(d -> d.applies(level, biome)).map(Deck::name).toList();
    }

    /** A deck's full card count, or 0 for an unknown deck. */
    public static int deckSize(String name) {
        Deck deck = decks.get(name);
        return deck == null ? 0 : deck.cards().size();
    }

    /** The catalogue of all decks: distinct cards, which are seen, and how many remain. */
    public static DecksPayload decksView(MinecraftServer server) {
        SalvageState salvage = SalvageState.get(server);
        List<DecksPayload.Deck> out = new ArrayList<>();
        for (Deck deck : decks.values()) {
            // One entry per distinct card key, in deck order; loot-table cards show as a chest.
            Map<String, ItemStack> cards = new java.util.LinkedHashMap<>();
            for (Card card : deck.cards()) {
                cards.putIfAbsent(card.key(), card.item().map(ItemStack::copy)
                        .orElseGet(() -> new ItemStack(Items.CHEST)));
            }
            List<Boolean> seen = new ArrayList<>();
            for (String key : cards.keySet()) {
                seen.add(salvage.seen(deck.name() + "/" + key));
            }
            // A deck with nothing remaining shows as full.
            int left = salvage.remaining(deck.name());
            out.add(new DecksPayload.Deck(deck.name(), new ArrayList<>(cards.values()), seen,
                    deck.cards().size(), left <= 0 ? deck.cards().size() : Math.min(left, deck.cards().size())));
        }
        return new DecksPayload(out);
    }

}
