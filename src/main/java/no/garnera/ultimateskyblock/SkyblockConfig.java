/*
 * Keeps every tunable of the mod in one shared SkyblockConfig object and moves it to and from a
 * pretty-printed JSON file, named after the mod id, in the Fabric config directory. load parses
 * the file. A file with an older configVersion goes through migrate, which backs it up and
 * rebuilds the tree through ConfigMigration. Gson then fills a new object, and load restores
 * nulled references, clamps the numbers listed in RANGES, pads short arrays, logs each fix, swaps
 * the object in and writes it back. load reads a file from a newer schema the same way but does
 * not write it back, and a file that cannot be read leaves both the current object and the file
 * untouched. save serialises whatever instance holds, and get hands that same object to every
 * reader.
 */
package no.garnera.ultimateskyblock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, stored as pretty-printed JSON in the config directory. Every tunable is a
 * public field, read as {@code SkyblockConfig.get().name}; a key missing from the file keeps the
 * default written here, and the file is written back with it.
 */
public final class SkyblockConfig {
    /**
     * Gson reads and writes instance fields by reflection and skips static ones by default, so
     * GSON, VERSION, instance and RANGES never reach the file while configVersion does. The same
     * object parses in load, builds the default tree in migrate and writes in save, so all three
     * agree on key names and layout. Pretty printing puts one key per line, which keeps hand edits
     * easy.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The schema version this build writes. Version 18 files migrate through {@link ConfigMigration#DEFAULTS_18}. */
    public static final int VERSION = 19;

    /**
     * Starts as a default object, so get returns usable values before load runs and keeps
     * returning them when load gives up early. Being private, it is reassigned only inside load:
     * to a fresh default when no file exists, or to the corrected object read from the file. Every
     * field is public and mutable, so callers can still change values on the current object in
     * place.
     */
    private static SkyblockConfig instance = new SkyblockConfig();

    /**
     * [lo, hi] for the numbers that break a feature outside their range: chances and percentages
     * stay on their scale, and the blink interval, used as a divisor, stays at least 1.
     */
    private static final JsonObject RANGES = JsonParser.parseString("""
            {
                "anvilChipChance": [0, 100],
                "bestiaryGuardPercent": [0, 100],
                "buddingAmethystChance": [0, 100],
                "cacheGoldenShare": [0, 100],
                "crateChance": [0, 1],
                "creakingHeartChance": [0, 100],
                "eaterPullChance": [0, 1],
                "eliteBlinkTicks": [1, 2147483647],
                "eliteChance": [0, 1],
                "folkEliteShare": [0, 1],
                "grindstoneFlintChance": [0, 100],
                "gulperBiteChance": [0, 1],
                "headhunterFarmChance": [0, 100],
                "heavyCoreChance": [0, 100],
                "isletCratePaletteChance": [0, 1],
                "lanternThiefNightChance": [0, 1],
                "legendChance": [0, 100],
                "moonmawBiteChance": [0, 1],
                "redMoonEliteChance": [0, 1],
                "surgeChance": [0, 100],
                "surgeCleanChance": [0, 100]
            }
            """).getAsJsonObject();

    /** Schema version of the file; an older one is migrated on load. */
    public int configVersion = VERSION;

    // Core: the feature guard and the work queue.
    public int featureGuardMaxErrors = 5;
    /**
     * Paired with featureGuardMaxErrors above; 1200 ticks is one minute at the game's 20 ticks per
     * second.
     */
    public int featureGuardWindowTicks = 1200;
    public boolean perfEnabled = true;
    /**
     * Like every field without a key in RANGES, load passes this through unclamped, so zero or a
     * negative number in the file reaches whatever reads it.
     */
    public int workQueueMaxPending = 4096;

    // World: the catalysts, generators, islets and placement.
    /** A percent, 0 to 100. */
    public double ancientDebrisChance = 0.2;
    public int ancientDebrisPerPlayerHour = 4;
    /** A percent, 0 to 100. */
    public double anvilChipChance = 12.0;
    /**
     * Off by default; a file without this key keeps false.
     */
    public boolean catalystBudgetsEnabled = false;
    public boolean catalystMessages = true;
    /** A percent, 0 to 100. */
    public double coalChance = 10.0;
    /** A percent, 0 to 100. */
    public double coalIronSecondaryChance = 2.0;
    public int coalOresPerPlayerHour = 64;
    /** A percent, 0 to 100. */
    public double copperChance = 8.0;
    public int copperOresPerPlayerHour = 48;
    /** A percent, 0 to 100. */
    public double diamondChance = 0.5;
    public int diamondLife = 200;
    public int diamondOresPerPlayerHour = 8;
    /** A percent, 0 to 100. */
    public double emeraldChance = 0.5;
    public int emeraldLife = 200;
    public int emeraldOresPerPlayerHour = 8;
    public boolean fastLeafDecay = true;
    /** A percent, 0 to 100. */
    public double goldChance = 1.0;
    /** A percent, 0 to 100. */
    public double goldLapisSecondaryChance = 2.0;
    public int goldLife = 200;
    public int goldOresPerPlayerHour = 24;
    /** A percent, 0 to 100. */
    public double goldRedstoneSecondaryChance = 2.0;
    /** A percent, 0 to 100. */
    public double ironChance = 5.0;
    /** A percent, 0 to 100. */
    public double ironGoldSecondaryChance = 2.0;
    public int ironOresPerPlayerHour = 48;
    /** A percent, 0 to 100. */
    public double lapisChance = 2.0;
    /** A percent, 0 to 100. */
    public double lapisEmeraldSecondaryChance = 1.0;
    public int lapisLife = 200;
    public int lapisOresPerPlayerHour = 24;
    /** A percent, 0 to 100. */
    public double netherGoldChance = 5.0;
    public int netherGoldLife = 200;
    public int netherGoldOresPerPlayerHour = 32;
    public int netheriteLife = 100;
    /** A percent, 0 to 100. */
    public double netherQuartzChance = 10.0;
    /** A percent, 0 to 100. */
    public double netherTrickleGoldChance = 0.1;
    /** A percent, 0 to 100. */
    public double netherTrickleQuartzChance = 0.2;
    /**
     * An int, so Gson accepts only whole numbers here; a value such as 2.5 makes fromJson throw,
     * the whole load gives up, and the previous settings stay in force.
     */
    public int oreCapPerMiningLevelPercent = 2;
    public int quartzOresPerPlayerHour = 48;
    /** A percent, 0 to 100. */
    public double redstoneChance = 2.0;
    /** A percent, 0 to 100. */
    public double redstoneDiamondSecondaryChance = 0.5;
    public int redstoneLife = 200;
    public int redstoneOresPerPlayerHour = 32;
    /**
     * A multiplier with no bounds in RANGES, so 0 or a value above 1 is kept exactly as written.
     */
    public double sealedNetheriteChanceFactor = 0.25;
    public double soloDeepOreFactor = 1.25;
    public boolean soloEnabled = true;
    public double soloMasteryXpFactor = 1.25;
    public boolean soloOreBonus = true;
    public double soloOreFactor = 1.25;
    public double soloSkillXpFactor = 1.25;
    public int stonecallerFaces = 3;
    public int stonecallerGrownFaces = 6;
    /** A percent, 0 to 100. */
    public double trickleCoalChance = 0.5;
    /** A percent, 0 to 100. */
    public double trickleCopperChance = 0.3;
    /** A percent, 0 to 100. */
    public double trickleIronChance = 0.2;
    public int trickleOresPerPlayerHour = 64;

    // The trader, visitors, favours and charters.
    public boolean announceTrader = true;
    public int artisanLarderLines = 3;
    public int beastmongerUnlockKinds = 10;
    public int boardCodexWeight = 2;
    public int boardFarmedWeight = 3;
    public int boardPostsPedlar = 2;
    public int boardPostsSpecial = 2;
    public int boardSize = 3;
    public int boardSizeMax = 6;
    public double bountyHotMultiplier = 1.5;
    /**
     * If the file lists fewer than three costs, load pads the missing tail from these defaults, so
     * a file holding [20] ends up as [20, 32, 64] and is saved that way.
     */
    public int[] charterCosts = {16, 32, 64};
    public int charterDeepFineCount = 2;
    public int charterFreeSwaps = 1;
    public int charterGuildPartsPer = 2;
    public int charterHookRadius = 8;
    public int charterHooksBase = 1;
    public int charterHooksMax = 4;
    public int charterHooksPerTier = 1;
    public int charterHuntTrophies = 3;
    public double charterLongStayGapPercent = 50.0;
    public double charterLongStayPercent = 50.0;
    public int charterMax = 6;
    public int charterOwnExtra = 1;
    public int charterRoundsPedlarEvery = 2;
    public int charterRoundsPedlarWeight = 3;
    public int charterSatchelGoodsExtra = 2;
    public boolean chartersEnabled = true;
    public int charterWildsBoardLess = 1;
    public int comfortHookMax = 2;
    public int dripstoneWareMinReputationTier = 2;
    public int dripstoneWareUsesPerVisit = 2;
    public int favourPostCost = 8;
    public int favourRepeatPercent = 50;
    public int favourRugCost = 8;
    public boolean favoursEnabled = true;
    public int favourSendCost = 16;
    public int favourSquallCost = 12;
    public int favourStayCost = 10;
    /**
     * A long, unlike its int neighbours; 24000 ticks is one in-game day, twenty real minutes at 20
     * ticks per second.
     */
    public long favourStayTicks = 24000;
    public int fishmongerUnlockCatches = 50;
    public double homeDockCrewRadius = 32.0;
    public int isletMapEmeralds = 6;
    public int isletMapMinStanding = 1;
    public int isletMapUsesPerVisit = 1;
    public int killedPersonaSkipVisits = 2;
    /**
     * Off by default; a file without this key keeps false.
     */
    public boolean lostAndFound = false;
    public int lostFoundPerVisit = 3;
    public int lostFoundPrice = 2;
    public int lostFoundPriceValuable = 8;
    public int miraAnimalsOffered = 3;
    public int miraDiscsPerVisit = 1;
    public int miraMaterialRegard = 2;
    public int miraPlainRegard = 1;
    public int miraTrophiesPerVisit = 2;
    public int nessDeepAt = 20;
    /**
     * Five ascending values; a shorter list in the file has its missing entries filled from the
     * later ones here.
     */
    public int[] nessMilestones = {10, 50, 100, 250, 500};
    public int nessOrdersOffered = 3;
    public int patronEvery = 3;
    public int patronFreeSwaps = 1;
    public int patronOthersExtra = 1;
    public int patronSwapReputation = 10;
    public int pellFineBuysPerVisit = 2;
    /**
     * Each step doubles the one before: 4, 8, 16, 32.
     */
    public int[] pellFineEmeralds = {4, 8, 16, 32};
    public int pellMailPostage = 1;
    public int pellMailSlots = 3;
    public int pellPartKinds = 3;
    public int postDockRadius = 8;
    public int postHomeRadius = 24;
    public int punchCardSize = 8;
    public int punchEmeralds = 4;
    public int punchPickDepth = 4;
    public int[] quarrelCosts = {10, 20, 40};
    public int quarrelDelayDawns = 1;
    public int quarrelRegard = 5;
    public int readyNudgeMax = 3;
    /**
     * 24000 ticks, one in-game day.
     */
    public int readyNudgeTicks = 24000;
    public int regardCarryMax = 20;
    public int regardCarryPerRank = 5;
    public boolean regardEnabled = true;
    public int regardGiftsPerVisit = 3;
    public int regardLiked = 2;
    public int regardLoved = 5;
    public int regardPerVisit = 1;
    /**
     * Ascending from 10 to 100. Padding copies default entries into the missing places, so an
     * edited short list should still rise where it meets them: a file with [10, 200] becomes [10,
     * 200, 50, 100], which no longer ascends.
     */
    public int[] regardThresholds = {10, 25, 50, 100};
    public int reputationFirstOffer = 1;
    public int reputationKillPenalty = 10;
    public int reputationPerBounty = 2;
    public int reputationPerRare = 1;
    public int reputationPerScene = 5;
    public int reputationPerService = 1;
    public int reputationPerTrade = 1;
    public int reputationPerTrophy = 2;
    public int reputationPerWanted = 3;
    /**
     * Ascending like regardThresholds above, and padded from these defaults in the same way when
     * the file lists fewer than four.
     */
    public int[] reputationThresholds = {20, 60, 120, 200};
    public int rugCards = 3;
    public int rugCardsLate = 5;
    public int sceneBeatTicks = 40;
    public int sceneRadius = 24;
    public double soloTierOneFactor = 0.75;
    public int summonTicks = 1200;
    public int tamsinIcePityVisits = 3;
    public int tinkerResetBase = 2;
    public int tinkerResetMax = 16;
    public int tinkerResetPerLevels = 3;
    public int tinkerServicesPerVisit = 3;
    public int tinkerUnlockTier = 2;
    /**
     * 6000 ticks, five minutes at 20 ticks per second.
     */
    public int traderFirstVisitTick = 6000;
    public int traderGapBountyCount = 3;
    /**
     * A long; 1200 ticks is one minute.
     */
    public long traderGapFloorTicks = 1200;
    /**
     * With traderGapMinTicks below, the defaults span 24000 to 36000 ticks, 20 to 30 minutes.
     * Neither has a key in RANGES and load compares neither, so keep the minimum at or below the
     * maximum when editing.
     */
    public int traderGapMaxTicks = 36000;
    public int traderGapMinTicks = 24000;
    public int traderHeraldTicks = 1200;
    public int traderPackingWarningTicks = 1200;
    public int traderRotaPedlarEvery = 3;
    public int traderRotaPedlarWeight = 2;
    public int traderRotaSpecialEvery = 4;
    public int traderStayBonusTicks = 2400;
    public int traderStayCrewRadius = 32;
    public double traderStayMaxFactor = 1.5;
    /**
     * 6000 ticks, five minutes at 20 ticks per second.
     */
    public int traderStayTicks = 6000;

    // Void fishing.
    public boolean anglingEnabled = true;
    public double baitMashWait = 0.8;
    public double buoyAimDegrees = 30.0;
    public int buoyDepth = 4;
    public int buoyEveryCatches = 5;
    public int buoyHonedDepth = 8;
    public int buoyHonedMax = 4;
    public int buoyLineRangeBlocks = 32;
    public int buoyMax = 2;
    public int buoyRange = 32;
    public double cacheAnglerBonus = 2.0;
    /** A percent, 0 to 100. */
    public double cacheChance = 5.0;
    /** A percent, 0 to 100. */
    public double cacheChanceMax = 10.0;
    /** A percent, 0 to 100. */
    public double cacheGoldenShare = 10.0;
    public double cacheMagnetBonus = 3.0;
    public double cacheTackleBonus = 1.0;
    public double cacheTackleHonedBonus = 2.0;
    /**
     * Three ascending levels: 5, 15 and 30.
     */
    public int[] cacheTierLevels = {5, 15, 30};
    public double cacheXpMultiplier = 2.0;
    public int chumItems = 8;
    public int chumRadius = 4;
    public int chumSlickRadius = 6;
    public int chumSlickTicks = 1200;
    public int chumTicks = 600;
    /**
     * A double array, padded like the int arrays when the file gives fewer than three entries.
     */
    public double[] chumWait = {0.8, 0.9, 0.95};
    public int cleanGradeRolls = 2;
    public int cleanHookTicks = 20;
    public double cleanXpMultiplier = 1.5;
    public int deepSightLackWeight = 2;
    /**
     * Doubling sizes: 8, 16, 32, 64.
     */
    public int[] depthBandSizes = {8, 16, 32, 64};
    public int doubleUpStreak = 5;
    public double dreadBandGain = 0.25;
    public int dreadDayPerMinute = 2;
    public boolean dreadEnabled = true;
    public int dreadHorrorRelief = 20;
    public int dreadIdlePerMinute = 1;
    public int dreadLanternPerMinute = 2;
    public int dreadMax = 100;
    public int[] dreadOneIn = {0, 200, 100, 50};
    public int dreadPerBite = 5;
    /**
     * Three ascending values, all inside the default dreadMax of 100 above.
     */
    public int[] dreadStages = {25, 50, 75};
    public int earthcallerCount = 1;
    public int earthQuality = 1;
    public int earthWeight = 20;
    public double eaterCompanyRadius = 16.0;
    public int eddyDepth = 2;
    public boolean eddyEnabled = true;
    public int eddyTicks = 100;
    public int firstCastWaitTicks = 40;
    public int fishingCleanStreak = 3;
    public double fishingSpeedRewardCap = 2.0;
    public int fishingWaitPerAnglingLevelPercent = 1;
    public int gradePityMythic = 200;
    public int gradePityTrophy = 50;
    /** Shares for common, fine, trophy and mythic; they need not add up to 100. */
    public double[] gradeWeights = {80.0, 15.0, 4.5, 0.5};
    public int grubWindowWeight = 2;
    public int horrorChanceFullMoon = 20;
    public int horrorChanceNight = 60;
    public int horrorDazeTicks = 40;
    public int horrorDespawnTicks = 2400;
    public double horrorLandMin = 4.0;
    public int horrorLandRange = 12;
    public int horrorMaxAlive = 3;
    public double horrorMaxMultiplier = 3.0;
    public int hotWaterHonedRuns = 5;
    public int hotWaterRuns = 3;
    public int journalNowTicks = 20;
    /**
     * Negative by default; with no key in RANGES, load keeps whatever sign the file gives.
     */
    public int junkQuality = -2;
    public int junkWeight = 40;
    public int legendBellHang = 100;
    public int legendBellRadius = 16;
    public int legendBellTicks = 200;
    /** A percent, 0 to 100. */
    public double legendChance = 25.0;
    public double legendCrewRadius = 16.0;
    public double legendCrewWindowBonus = 0.25;
    public double legendCrewWindowMax = 2.0;
    public int legendDutchmanVoid = 32;
    public boolean legendFerryman = true;
    public double legendFerrymanRadius = 32.0;
    public int legendLockTicks = 40;
    public int legendRetries = 1;
    public boolean legendsEnabled = true;
    public int legendStrikeGapMax = 60;
    public int legendStrikeGapMin = 20;
    public int legendStrikes = 3;
    public int legendStrikesNeeded = 3;
    public int legendStrikeTicks = 10;
    public int legendWhaleStreak = 5;
    public int legendWispDread = 50;
    public double legendWitnessRadius = 32.0;
    public int legendXp = 200;
    public int letItRunMaxTicks = 100;
    public int letItRunMinTicks = 40;
    public int lifeQuality = 1;
    public int lifeWeight = 15;
    public int liveBaitGradeRolls = 1;
    public int liveBaitMinSize = 3;
    public int loamLineCount = 4;
    public int moonCallFish = 8;
    public int moonCallHonedRadius = 48;
    public int moonCallHonedTicks = 2400;
    public int moonCallRadius = 32;
    public int moonCallTicks = 1200;
    public double mutationBandBonus = 0.03;
    public double mutationBase = 0.05;
    public double mutationCap = 0.25;
    public double mutationPerDread = 0.001;
    public double mutationPriceFactor = 2.0;
    public double mutationSurgeBonus = 0.02;
    public boolean nightFishingEnabled = true;
    public int nightLineDazeTicks = 60;
    public int nightLineFillets = 2;
    public double nightLineHorrorMultiplier = 2.0;
    public int nightLineHorrorXp = 40;
    public double nightLineReach = 32.0;
    public boolean perksEnabled = true;
    public int pondFineOneIn = 10;
    public int pondGrowTicks = 600;
    public int pondHonedMaxFish = 16;
    public int pondMax = 2;
    public int pondMaxFish = 8;
    public int pondMinWater = 16;
    public int pondOutput = 1;
    public int pondOutputAbove = 4;
    public int pondVoidlingOutput = 2;
    public int riptideMaxTicks = 1200;
    public int riptideTicks = 400;
    public double rotLureHorror = 1.5;
    public int rotLureNightWeight = 2;
    public int salvageFirstPity = 10;
    public int salvagePity = 40;
    public int salvageQuality = 1;
    public int salvageWeight = 5;
    public int shoalBuoyRadius = 16;
    public int shoalRadius = 8;
    public boolean shoalsEnabled = true;
    public int shoalSyncAbove = 200;
    public int shoalSyncMax = 60;
    public int shoalSyncMin = 20;
    public int siftRolls = 3;
    /**
     * Doubling values: 10, 20, 40, 80.
     */
    public int[] speciesXp = {10, 20, 40, 80};
    public int spinnerCleanTicks = 10;
    public int squallFishGrade = 2;
    public double squallRadius = 24.0;
    public double squallSalvageFactor = 1.5;
    public int squallTicks = 2400;
    public int streakGradeRolls = 3;
    public int streakThreshold = 5;
    public double streakXpMultiplier = 2.0;
    /** A percent, 0 to 100. */
    public double surgeChance = 2.0;
    /** A percent, 0 to 100. */
    public double surgeCleanChance = 5.0;
    public int surgeExtendTicks = 200;
    public int surgeKeeperHonedRadius = 32;
    public int surgeKeeperMaxTicks = 1200;
    public int surgeKeeperTicks = 200;
    public int surgeMaxTicks = 2400;
    public int surgeRadius = 16;
    public int surgeTicks = 1200;
    public double surgeWaitMultiplier = 0.5;
    public int tackleHonedTierStep = 1;
    public int tideCallerChumTicks = 200;
    public int tideCallerMaxTicks = 4800;
    public int tideCallerOathforgedTicks = 2400;
    public int tideCallerSoloCatches = 5;
    public int tideCallerTicks = 1200;
    public double tideCap = 1.5;
    public double tideStart = 0.5;
    public double timingAssistMax = 2.0;
    public int twinStrikeTicks = 40;
    public int voidBiteMaxTicks = 60;
    public int voidBiteMinTicks = 20;
    /**
     * With voidFishingMinWaitTicks below, the defaults run from 100 to 600 ticks, 5 to 30 seconds.
     */
    public int voidFishingMaxWaitTicks = 600;
    public int voidFishingMinWaitTicks = 100;
    /**
     * 40 ticks, two seconds at 20 ticks per second.
     */
    public int voidFishingWaitFloor = 40;
    public double voidLifeShare = 0.5;
    public int voidLineRange = 48;
    public int wranglerMaxAlive = 5;

    // Skills and perks.
    public double anglingDoubleCatchPerLevel = 2.0;
    public int anglingEarlyLevel = 5;
    public double anglingEarlyXpFactor = 0.5;
    public double arcEdgeKnockback = 1.5;
    public int bellowsRange = 8;
    public int bellowsSpeed = 2;
    public int bestiaryTellRank = 2;
    public int blessedHoeArea = 5;
    public int blessedHoeExtraDrops = 1;
    public int blessedHoeMendingFactor = 2;
    public int blessedHoeWear = 1;
    public int blueprintHeight = 16;
    public int blueprintRange = 16;
    public int blueprintTicks = 4;
    public int blueprintWidth = 16;
    public int bonsaiLogs = 2;
    public int bonsaiMax = 2;
    public int bonsaiSticks = 2;
    public double bossbreakerDamage = 1.5;
    public double bossbreakerHonedDamage = 2.0;
    public double bowlingKnockback = 1.0;
    public int bowlingTicks = 40;
    public double breakDamageMultiplier = 1.5;
    public int breakStaggerTicks = 40;
    public int bridgeHoldTicks = 10;
    public int bridgewrightBlocks = 4;
    public int broadHandBoneMealBlocks = 3;
    public int broadHandTillBlocks = 3;
    public int cacheHonedRange = 16;
    public int cacheJunkKinds = 8;
    public int cacheJunkStacks = 2;
    public int cacheRange = 8;
    public int cacheRefillTicks = 20;
    public int[] capstoneCharge = {1, 1, 1, 1, 1, 1};
    public int chordDepotRange = 16;
    public double chordInvokeBoost = 1.5;
    public int chordInvokeRange = 8;
    public int chordInvokeTicks = 200;
    public int chordWaymarkLevels = 10;
    public int chordWaymarks = 2;
    public int clearingRange = 12;
    public int clearingTrees = 4;
    public double cleaveArcDegrees = 90.0;
    public double cleaveHonedArcDegrees = 150.0;
    public double cleaveHonedPush = 0.4;
    public double cleaveHonedReach = 4.0;
    public double cleaveReach = 3.0;
    public int commonResourceBonusCap = 20;
    public int coppiceMax = 2;
    public int crookCanopy = 16;
    public int crookSaplingRolls = 3;
    public int crookStickAppleRolls = 2;
    public int crownFallLeaves = 64;
    public int deepPotLogs = 4;
    public int deepPotSticks = 4;
    public int droverMaxLeads = 4;
    public double executeEliteThreshold = 10.0;
    public double executeHonedThreshold = 25.0;
    public double executeThreshold = 15.0;
    public int familiarHonedMax = 2;
    public int familiarMax = 1;
    public int familiarPerMin = 6;
    public int farmHomeRadius = 48;
    public int farmVoidDepth = 6;
    public double feastRange = 8.0;
    public int festivalCallRadius = 32;
    public int festivalCrewRadius = 6;
    public int festivalGrowRadius = 6;
    public int festivalGrowStages = 2;
    public int festivalHarvestRadius = 6;
    public int festivalHomeRadius = 8;
    public double festivalOathforgedFactor = 1.5;
    public int festivalSaturationTicks = 1200;
    public int fieldLiftRadius = 2;
    public int gatherHonedRange = 16;
    public int gatherRange = 8;
    public double giantslayerGuard = 0.3;
    public int graftmasterYield = 2;
    /** A percent, 0 to 100. */
    public double grindstoneFlintChance = 10.0;
    public int grindstoneRange = 8;
    public int groveFellRange = 8;
    public int groveFellTrees = 2;
    public int groveTenderGrowthFactor = 2;
    public int groveTenderRange = 8;
    public int groveTenderTicks = 200;
    /** A percent, 0 to 100. */
    public double grubChance = 5.0;
    public double grubPerLevel = 0.5;
    public int grubRunLogs = 16;
    public int hearthBellRange = 32;
    public int hearthBellTicks = 400;
    public int heartySaturation = 4;
    public int herdsmanGrowth = 2;
    public int herdsmanRange = 8;
    public int homeWaymarkLevels = 5;
    public double hunterArcRadius = 4.0;
    public int jarFlowRange = 8;
    public int jarHonedFlowRange = 16;
    public int jarPayRange = 16;
    public int kilnTicks = 20;
    public int lamplightRange = 8;
    public int lampRange = 8;
    public int lineLength = 32;
    public double lineSpeed = 8.0;
    public int livingSpanLength = 12;
    public int longArmHonedReach = 3;
    public int longArmReach = 2;
    public int longLineLength = 64;
    public int lureCap = 4;
    public int lureHonedCap = 6;
    public int lureHonedTicks = 200;
    public int lureMaxDistance = 24;
    public int lureMinDistance = 12;
    public int lureTicks = 400;
    public int masonFarmLevel = 20;
    public int masonHonedReach = 12;
    public int masonPreviewTicks = 40;
    public int masonReach = 8;
    public int masonUndoTicks = 600;
    public boolean masteryEnabled = true;
    public int masteryEndowPercent = 10;
    /**
     * Five doubling steps from 1000 to 16000; together the defaults add up to 31000.
     */
    public int[] masteryXpPerRank = {1000, 2000, 4000, 8000, 16000};
    public int meadowRadius = 2;
    public int meadowWear = 1;
    public int menageristHonedTwins = 3;
    public int menageristTwins = 2;
    public int musterSlowTicks = 60;
    public int oldGrowthLength = 24;
    public int oldGrowthRootbridgeLength = 32;
    public int orchardMinLeaves = 8;
    public int orchardShakeLeaves = 16;
    public int orchardStockTicks = 1200;
    public int overdriveHaste = 1;
    public int overdriveOathforgedRange = 6;
    public int overdriveRange = 4;
    public int overdriveTicks = 200;
    public int packedLunchHunger = 14;
    public int pollardMax = 2;
    public int pottedPlotHonedMax = 8;
    public int pottedPlotMax = 4;
    public int rallyBossRange = 32;
    public int rallyFightTicks = 100;
    public int rallyHonedRadius = 16;
    public int rallyRadius = 8;
    public int rancherTemptRange = 16;
    public double reapCleaveShare = 0.5;
    public int reapingArcHarvestRadius = 6;
    public double reapingArcKnockback = 0.8;
    public double reapingArcRadius = 3.0;
    public int returnedFireballDamage = 6;
    public int returnHomingTicks = 60;
    public double returnReach = 4.0;
    public int roadbuilderCrew = 4;
    public int roadbuilderHonedRange = 24;
    public int roadbuilderRange = 16;
    public int roadbuilderSolo = 6;
    public int rootwayLength = 8;
    public int rootwayLogs = 1;
    public int rootwayTicksPerBlock = 4;
    public int sapTapMax = 4;
    public int sapTapResinChance = 4;
    public int scarecrowHonedMax = 4;
    public int scarecrowHonedRadius = 8;
    public int scarecrowIntervalTicks = 400;
    public int scarecrowMax = 2;
    public int scarecrowRadius = 4;
    public int scytheRadius = 2;
    public double seedChestRange = 8.0;
    public int siteWaymarkLevels = 1;
    public double skillApplePerLevel = 1.0;
    public int skillBaseCap = 10;
    public int skillCapstoneLevel = 15;
    public double skillDeathDrain = 0.1;
    public double skillDoubleDropPerLevel = 2.0;
    public int skillDrainFreeBelowLevel = 5;
    public int skillKnackLevel = 5;
    public double skillMentorMultiplier = 1.5;
    public int skillMentorRange = 32;
    public int skillOathCap = 15;
    public int skillOathPerkLevel = 12;
    public double skillOathXpMultiplier = 1.25;
    public int[] skillPerkLevels = {3, 6, 9, 12};
    public int skillRechooseLevels = 5;
    public double skillSaplingPerLevel = 1.0;
    public boolean skillsEnabled = true;
    public int skillSteepXpPerLevel = 500;
    /**
     * Six entries, the same count as capstoneCharge, each a neutral 1.0.
     */
    public double[] skillXpScale = {1.0, 1.0, 1.0, 1.0, 1.0, 1.0};
    public int skywardHonedRange = 24;
    public int skywardRange = 16;
    public int smeltPerCoal = 8;
    public int smeltPerCoalBlock = 80;
    public int smeltPerKelpBlock = 20;
    public double soulWellTrapShare = 0.5;
    public double spoilsPerLevel = 2.0;
    public int sugarbushMax = 8;
    public int sugarbushReach = 6;
    public int tellBarrageTicks = 30;
    public int tellBlinkRange = 16;
    public int tellBlinkTicks = 15;
    public int tellCrouchTicks = 15;
    public int tellDiveTicks = 30;
    public double tellViewRange = 32.0;
    public int timberjackMax = 256;
    public int timberOathforgedRadius = 6;
    public int timberRadius = 3;
    public int timberReach = 6;
    public int timberRingRadius = 5;
    /**
     * 6000 ticks, five minutes.
     */
    public int timberTendedTicks = 6000;
    public int trapperHitTicks = 200;
    public int trapperHonedRange = 16;
    public int trapperRange = 8;
    public int troughAdults = 2;
    public int troughIntervalTicks = 40;
    public int troughMax = 4;
    public int troughReach = 8;
    public int voidShoveCooldownTicks = 100;
    public int voidShoveCreditTicks = 200;
    public double voidShoveKnockback = 2.0;
    public double voidShoveLift = 0.3;
    public int voidShoveReach = 3;
    public int warcryFood = 6;
    public int warcryGlowTicks = 100;
    public int warcryHonedRadius = 24;
    public int warcryRadius = 16;
    public int warHornCap = 8;
    public int warHornLevel = 5;
    public int warHornNameLevel = 10;
    public int warHornRadius = 16;
    public int warHornSpawnDistance = 16;
    public int warHornSpawnTicks = 40;
    public double welcomePartyThreshold = 20.0;
    public double wholeGraftShare = 0.5;
    public int wideSpanWidth = 3;
    public int wildwoodLength = 16;
    public int wildwoodRootbridgeLength = 24;
    public int witherBarrageSkulls = 3;
    public int witherBarrageTicks = 200;

    // Progress: goals, deliveries, readings and rewards.
    public int bookReadSkillLag = 5;
    public int catalystSeenRadius = 16;
    public int codexSealStamps = 3;
    public int featInfernoHeat = 20;
    public int featKindledHeat = 10;
    public boolean gatesEnabled = true;
    public int keystoneBeamTicks = 600;
    public int ledgerRadius = 64;
    public int readyArmourSetsPerPlayer = 1;
    public int readyFoodPoints = 20;
    public int readyFoodPointsDragon = 40;
    public int rewardLetterReputation = 5;
    public int rewardMendHealth = 4;
    public int rewardPunchStamps = 2;
    public int rewardTomeXpPerTier = 100;
    public int trackerNearTierMore = 2;
    public double trackerQuickWinEffort = 0.5;
    public int whiteHeatSoloThreshold = 15;
    public int worksRepeatMax = 5;
    public int worksRepeatReputation = 1;
    /**
     * 24000 ticks, one in-game day.
     */
    public int worksRepeatWindowTicks = 24000;

    // Bestiary, hunts, elites, tells and threat.
    public int bestiaryAssistTicks = 300;
    public int[] bestiaryCommon = {10, 25, 50, 100, 200};
    public double bestiaryCreditMaxFactor = 2.0;
    /**
     * RANGES holds this between 0 and 100 on load; the neighbouring bestiaryWeakSpotPercent has no
     * key there and is kept as written.
     */
    public double bestiaryGuardPercent = 20.0;
    public int[] bestiaryLegend = {1, 2, 3, 5, 8};
    public int bestiaryRankXp = 25;
    public int[] bestiaryRare = {3, 6, 12, 25, 50};
    public double bestiaryRarePerRank = 1.0;
    public int bestiaryReadRange = 16;
    public int[] bestiaryScarce = {5, 10, 25, 50, 100};
    public double bestiarySightRadius = 16.0;
    public int bestiarySightTicks = 40;
    public int[] bestiarySwarm = {25, 50, 100, 250, 500};
    public int bestiaryTrickRank = 3;
    public double bestiaryWeakSpotPercent = 25.0;
    public int bestiaryWitnessRadius = 32;
    public double[] bossCrewHealthFactor = {1.0, 1.5, 2.0, 2.5};
    public int bossCrewRadiusBlocks = 64;
    public int callingHornTicks = 1200;
    public boolean crewscaleEnabled = true;
    /**
     * When the file omits this key, the List.of default stays, and that list cannot be modified.
     * When the key is present, Gson builds its own list from the JSON array instead.
     */
    public List<String> eliteAffixes = List.of("swift", "armoured", "blink", "frostbite", "warded", "mending", "splitter");
    public int eliteBarRange = 32;
    /**
     * RANGES keeps this at 1 or more. Its upper bound is Integer.MAX_VALUE, so only the floor ever
     * changes a value: a 0 in the file loads as 1.
     */
    public int eliteBlinkTicks = 100;
    public int eliteCallRadius = 32;
    /** A chance per roll, 0 to 1. */
    public double eliteChance = 0.02;
    public int eliteContributorTicks = 600;
    public int eliteCreditHalves = 4;
    public int eliteCreeperFuseTicks = 20;
    public double[] eliteCrewHealthFactor = {1.0, 1.5, 2.0, 2.5};
    public int eliteGraceDays = 5;
    public double eliteHealthFactor = 3.0;
    public int eliteMaxDistance = 48;
    public int eliteMaxPerPlayer = 2;
    public int eliteMaxTotal = 5;
    public int eliteMinDistance = 16;
    public int eliteMinGapTicks = 2400;
    public int eliteMinRank = 1;
    public boolean elitesEnabled = true;
    public boolean elitesIronArmourEarly = true;
    public int eliteStayTicks = 6000;
    /** A chance per roll, 0 to 1. */
    public double folkEliteShare = 0.25;
    public int heraldEscort = 2;
    public boolean huntBoardAtPost = true;
    public int huntBoardBlocks = 2;
    public int huntBoardSlots = 3;
    public int huntBossMarks = 10;
    public int[] huntContractSize = {10, 5, 3};
    public int hunterBarRange = 32;
    public int[] huntMarks = {1, 2, 4, 8};
    public int huntRefillKills = 20;
    public int huntShopBell = 16;
    public int huntShopBellAfterSurvive = 8;
    public int huntShopBook = 6;
    public int huntShopBookLevels = 20;
    public int huntShopBottles = 2;
    public int huntShopGildedPlinth = 12;
    public int huntShopHorn = 4;
    public int huntShopMirasPen = 10;
    public int huntShopNameTag = 3;
    public int huntShopNote = 1;
    public int huntShopOminousBottle = 8;
    public int huntShopPattern = 6;
    public int huntShopSendForMira = 5;
    public int[] huntStreakAt = {3, 6, 10, 15};
    public int[] huntStreakMarks = {2, 4, 6, 10};
    public int huntStreakPatternAt = 10;
    public int nemesisAttributionTicks = 200;
    public int nemesisCreditHalves = 4;
    public double nemesisGlowRange = 32.0;
    public double nemesisHealthFactor = 2.0;
    public double nemesisRegrudgeRadius = 32.0;
    public double nemesisWakeLevelFactor = 0.5;
    public int quarryBestiaryKills = 2;
    public int raidBottleLevel = 1;
    public double rareKeyBonusCap = 5.0;
    public double rareResourceBonusCap = 10.0;
    public int redMoonBellNights = 3;
    public double redMoonCreditFactor = 2.0;
    /** A chance per roll, 0 to 1. */
    public double redMoonEliteChance = 0.1;
    public int redMoonElitesPerPlayer = 3;
    public boolean redMoonEnabled = true;
    /**
     * Stored as a long, like favourStayTicks, traderGapFloorTicks, threatHoldMaxTicks and
     * telemetryMaxBytes, so Gson reads whole numbers past the int limit into it without failing.
     */
    public long redMoonFirstNight = 10;
    public int redMoonGapMax = 12;
    public int redMoonGapMin = 7;
    public int redMoonSurviveMarks = 5;
    public double redMoonXpFactor = 1.5;
    public double slayingRarePerLevel = 0.5;
    public int tellBowTicks = 12;
    public int tellMeleeTicks = 10;
    public int tellSwoopTicks = 20;
    public int threatCalmDays = 3;
    public double threatCalmOneDeathFactor = 0.75;
    public double threatCalmTwoDeathFactor = 0.5;
    public double threatCostPerAffix = 1.0;
    public boolean threatEnabled = true;
    public double threatGhostFactor = 0.5;
    public long threatHoldMaxTicks = 1200;
    public double threatRedMoonBase = 4.0;
    public double threatRedMoonPerPlayer = 2.0;
    public int threatStoryteller = 1;
    public int threatTierStepPercent = 10;
    public int tollRadius = 16;
    public int tollSlowTicks = 60;
    public int tollTicks = 600;
    public int trickBottleTicks = 60;
    public int trickDisarmTicks = 100;
    public int trickFlipTicks = 40;
    public int trickGroundTicks = 40;
    public int trickJamTicks = 40;
    public int trickParryTicks = 40;
    public int trickParryWindowTicks = 10;
    public int trickSnuffTicks = 60;
    public int trickStaggerTicks = 40;
    public int trophyPlinthHonedRadius = 24;
    public int trophyPlinthRadius = 8;
    public int trophyPlinthTaxidermistRadius = 16;
    public int trophySentryCooldownTicks = 200;
    public int trophySentryGlowTicks = 60;
    public int trophySentryViewRadius = 32;
    public int wispLightLevel = 7;
    public int wispSlowTicks = 60;

    // Bosses, their bars and boss blocks.
    public int boneMarshalSpawns = 20;
    /**
     * Wider than bossBarRange below: 96 against 48 by default.
     */
    public int bossBarKeepRange = 96;
    public int bossBarRange = 48;
    public int bossContributorTicks = 600;
    public boolean bossesEnabled = true;
    public int bossHeatMin = 10;
    public double bossHeatRareFactor = 1.5;
    public int bossLeaveRangeBlocks = 96;
    public int bossLeaveTicks = 6000;
    public int bossSpareMaterial = 1;
    public int deepLineTierStep = 1;
    public int emberCauldronExtra = 2;
    public int emberCauldronRadius = 8;
    /** A chance per roll, 0 to 1. */
    public double gulperBiteChance = 0.05;
    public int gulperDread = 50;
    public int gulperGapNights = 3;
    /** A chance per roll, 0 to 1. */
    public double lanternThiefNightChance = 0.1;
    public int matronRangeBlocks = 64;
    /** A chance per roll, 0 to 1. */
    public double moonmawBiteChance = 0.05;
    public int nightRiderInsomniaDays = 3;
    public int pearlCageRadius = 16;
    public int siltBarrelTicks = 200;
    public int soulBrazierExtra = 2;
    public int soulBrazierRadius = 8;
    public int strangerRangeBlocks = 64;
    public int tideConduitRadius = 16;
    public double tideConduitWaitFactor = 0.8;
    public int wardingBellGlowTicks = 200;
    public double wardingBellRadius = 32.0;
    public int wayfinderMax = 4;

    // The Eater.
    public int[] eatenIsletDistance = {24, 40};
    /**
     * 24000 and 72000 ticks, one and three in-game days.
     */
    public int[] eatenIsletTicks = {24000, 72000};
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterBellCooldown = {600, 500, 400};
    public int eaterBiteBlocks = 3;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterBiteSeconds = {12, 10, 8};
    public int eaterBoxOut = 8;
    public int eaterBoxUp = 16;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterBrood = {2, 3, 4};
    public int eaterBroodDazeTicks = 60;
    public int eaterBroodMaxAlive = 6;
    public int eaterCallDread = 5;
    public int eaterCallGapTicks = 6000;
    /**
     * With eaterCallMinTicks below, the defaults run from 12000 to 24000 ticks, 10 to 20 minutes.
     */
    public int eaterCallMaxTicks = 24000;
    public int eaterCallMinTicks = 12000;
    public int eaterCallSeconds = 30;
    public int eaterChildBonusTicks = 1200;
    public int eaterChorusRadius = 64;
    public double eaterCoilHoldFactor = 1.5;
    public int eaterDamageRange = 24;
    /**
     * Compare eaterDeckMin below, whose defaults are the squares 7 × 7, 8 × 8 and 9 × 9, or 49, 64
     * and 81.
     */
    public int eaterDeckMax = 400;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterDeckMin = {49, 64, 81};
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterDragBlocks = {3, 4, 5};
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterDragSeconds = {20, 18, 15};
    public int eaterEatPerTick = 1;
    public boolean eaterEnabled = true;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterEyes = {1, 2, 3};
    public int eaterFarCallDistance = 64;
    public int eaterFirstCallDelayTicks = 1200;
    public int eaterFogDepth = 16;
    public double eaterGrabBreak = 6.0;
    public int eaterGrabHoldTicks = 60;
    public int eaterGrabRadius = 3;
    public int eaterGreatBiteTicks = 40;
    public double eaterHealth = 600.0;
    /** For crews of 1, 2 and 3 or more. */
    public double[] eaterHealthFactor = {1.0, 1.6, 2.2};
    public int eaterHomeBaseDepth = 8;
    public int eaterHomeDistance = 48;
    public int eaterHomeLight = 10;
    public int eaterHomeRadius = 24;
    public int eaterHushTicks = 100;
    public int eaterLanterns = 4;
    public int eaterLanternWard = 4;
    public int eaterLineHoldSeconds = 10;
    public double eaterLineShare = 0.5;
    public int eaterLoseTicks = 1200;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterMouthOpen = {60, 50, 40};
    public int eaterMouthRadius = 3;
    public int eaterOpenBelow = 4;
    /** For hits to the eye, jaw and mouth. */
    public double[] eaterPartFactor = {1.5, 1.0, 2.0};
    public int eaterPerchTicks = 200;
    public int eaterPlaceDistance = 32;
    /** A chance per roll, 0 to 1. */
    public double eaterPullChance = 0.25;
    public double eaterQuietBandFactor = 0.5;
    public double eaterQuietDreadFactor = 0.5;
    /**
     * With eaterQuietMinTicks below, the defaults run from 24000 to 48000 ticks, one to two
     * in-game days.
     */
    public int eaterQuietMaxTicks = 48000;
    public int eaterQuietMinTicks = 24000;
    public int eaterRevealTicks = 60;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterRiseSeconds = {40, 35, 30};
    public int eaterRockDepth = 16;
    public int eaterShadowBelow = 16;
    /**
     * Five entries rising in steps of 0.05 up to 0.2; RANGES has no key for them, so load keeps
     * any values given.
     */
    public double[] eaterShadowChance = {0.0, 0.05, 0.1, 0.15, 0.2};
    public int[] eaterShadowDepth = {24, 48};
    public int eaterShallowsTier = 2;
    public double eaterSprayDamage = 4.0;
    /** For crews of 1, 2 and 3 or more. */
    public int[] eaterSpraySeconds = {16, 14, 12};
    public int eaterSummonQuietTicks = 1200;
    public int eaterTelegraphTicks = 30;
    /** A chance per roll, 0 to 1. */
    public double eaterTrembleChance = 0.1;
    public int eaterTrembleRadius = 16;
    public int eaterVibrationRadius = 16;
    /**
     * 2000 microseconds is 2 ms, a twenty-fifth of the 50 ms a tick lasts at 20 ticks per second.
     */
    public int workQueueBudgetMicros = 2000;

    // Raids.
    public int outpostCaptainPity = 5;
    public int raidAbandonTicks = 1200;
    public int raidBottleFlawlessGapDays = 3;
    public int raidBottleMinGapDays = 5;
    public boolean raidCampEnabled = true;
    public int raidCampLifetimeTicks = 6000;
    public double[] raidCrewFactor = {1.0, 1.5, 2.0, 2.5};
    /**
     * 48000 ticks, two in-game days.
     */
    public int raidHeroTicks = 48000;
    public int raidHomeRadiusBlocks = 64;
    public int raidMarks = 5;
    public int raidMinSpotsCount = 4;
    public double raidOmenStepPercent = 10.0;
    public boolean raidsEnabled = true;
    public int raidSpawnMaxBlocks = 40;
    public int raidSpawnMinBlocks = 16;
    /**
     * Each raidWave array below holds five entries by default; a shorter list in the file is
     * padded from its own defaults.
     */
    public int[] raidWaveEvokers = {0, 0, 1, 1, 2};
    public int raidWaveGapTicks = 200;
    public int raidWaveMaxTicks = 6000;
    public int[] raidWavePillagers = {3, 4, 5, 6, 7};
    public int[] raidWaveRavagers = {0, 0, 1, 1, 2};
    public int[] raidWaveVindicators = {1, 2, 2, 3, 4};
    public int[] raidWaveWitches = {0, 1, 1, 2, 2};

    // Seals.
    public int elderHoardDiamonds = 8;
    public int sealContributorTicks = 600;
    public int sealKillRadiusBlocks = 64;
    public boolean sealNetherite = true;
    public boolean sealsEnabled = true;

    // The Hall.
    public int allayLeash = 24;
    public int allayReach = 16;
    public boolean allaysEnabled = true;
    public boolean bundlesEnabled = true;
    public int bundleSetDraw = 3;
    public double defenceCreeperCost = 2.0;
    public int defenceEliteFromTier = 3;
    public int defenceEmbers = 5;
    public boolean defenceEnabled = true;
    public double defenceExtraRoomFactor = 0.25;
    public int defenceForfeitTicks = 2400;
    public int defenceQuietAfter = 3;
    public int defenceRadius = 32;
    public double defenceRetryFactor = 0.8;
    public double defenceRoomsFactorMax = 2.0;
    public int defenceSmotherReach = 3;
    public int defenceSmotherTicks = 100;
    public int defenceSpawnMinDistance = 12;
    public double defenceWaveFactor = 1.0;
    public int defenceWaveMin = 4;
    public int[] defenceWavesByTier = {2, 3, 3, 4, 5};
    public double defenceWitchCost = 3.0;
    public int hallDawnCellsPerJob = 64;
    public int hallDistance = 320;
    public boolean hallEnabled = true;
    public int hallHeardRadius = 48;
    public int hallHintIslandRadius = 64;
    public boolean hallNoticesEnabled = true;
    public int[] hallRoomReputation = {5, 10, 20};
    public int[] moonBundlePhases = {0, 4};

    // Festivals.
    public int[] fairReputation = {0, 5, 10, 20};
    public int[] fairScores = {10, 25, 50};
    public int[] fairStamps = {0, 1, 2, 4};
    public boolean festivalEveNotice = true;
    public int festivalFairTick = 6000;
    public int festivalLanternTick = 13000;
    public boolean festivalsEnabled = true;
    public int[] lanternKinds = {3, 6, 10};
    public int[] lanternRegard = {2, 4, 8};
    public int[] lanternStamps = {1, 2, 4};

    // Homes.
    public int comfortCosy = 10;
    public int comfortCosyDiscountPercent = 5;
    public int comfortHomely = 30;
    public int comfortSnug = 20;
    public int[] homeAskTiers = {1, 2, 2, 3, 3};
    public int homeAskTrades = 3;
    public int homeAskVisits = 3;
    public int homeDiscountMax = 30;
    public int homeDiscountPercent = 5;
    public int homeLikedPercent = 5;
    public int homeLovedPercent = 10;
    public int homeMaxVolume = 500;
    public int homeMinLight = 8;
    public int homeMinVolume = 24;
    public int[] homeMoveInCosts = {8, 8, 8, 8, 8};
    public int homeNeighbourPercent = 5;
    public int homeNeighbourRadius = 16;
    public boolean homesEnabled = true;

    // Lore and letters.
    public boolean digEnabled = true;
    public int echoHearRadius = 16;
    public int[] farRingCounts = {4, 6, 8};
    public int[] farRingRadii = {800, 1600, 3200};
    /** A chance per roll, 0 to 1. */
    public double isletCratePaletteChance = 0.5;
    public int[] isletRings = {400, 800, 1600};
    public boolean isletScenesEnabled = true;
    public boolean keepersEnabled = true;
    public int keeperWatchRadius = 16;
    public int keeperWatchTicks = 200;
    public boolean knowledgeLinksEnabled = true;
    public int logFoundGraceTiers = 2;
    public boolean loreEnabled = true;
    public int remainsRevealRadius = 24;
    public boolean storyLetters = true;

    // Callbacks and islet scenes.
    public boolean callbacksEnabled = true;
    /** A chance per roll, 0 to 1. */
    public double crateChance = 0.05;
    public int cratePity = 20;
    public int crateRadius = 48;
    /** Min and max blocks from home to the first islet. */
    public int[] firstIsletDistance = {140, 180};
    public boolean firstIsletEnabled = true;
    public int isletAmbientRadius = 24;
    /**
     * 600 to 2400 ticks, 30 seconds to two minutes.
     */
    public int[] isletAmbientTicks = {600, 2400};
    public int isletSignalRadius = 64;
    public int isletSurveyTicks = 200;
    public int regrowDays = 5;
    public int regrowPerPass = 4;
    public double relitSpawnFactor = 0.5;
    public int siteClearKills = 10;
    public int siteClearRadius = 8;

    // Contracts.
    public boolean contractsEnabled = true;
    public int[] noticeMarks = {2, 4, 6};
    public int noticeMinContractsDone = 3;
    public int noticeMinSighted = 5;
    public int noticeRadius = 64;
    public int noticeRevealRadius = 16;
    public int noticeSparedHalves = 2;
    public int noticeSparedReputation = 3;
    public int noticeTruthHalves = 4;
    public int noticeTruthReputation = 5;
    public int threatValleyMinutes = 10;

    // Travel.
    public int driedGhastRegrowDays = 3;
    public boolean travelEnabled = true;

    // Leads.
    public int goldWareMinReputationTier = 2;
    public int goldWareUsesCap = 8;
    public int goldWareUsesPerVisit = 2;
    public int ironWareMinBookTier = 1;
    public int ironWareMinReputationTier = 1;
    public int ironWareUsesCap = 8;
    public int ironWareUsesPerVisit = 2;
    public boolean leadsEnabled = true;
    public int zombieIronPity = 30;

    // Oaths.
    public int capstoneMaxCharges = 3;
    public int delverWearSkip = 4;
    /** A percent, 0 to 100. */
    public double headhunterFarmChance = 5.0;
    public int headhunterRank = 3;
    public int hunterGrownMarks = 2;
    public int hunterHornCallTicks = 1200;
    public int hunterHornMarks = 6;
    public int oathPathChangeLevels = 10;
    public boolean oathpathsEnabled = true;
    /**
     * Off by default; a file without this key keeps false.
     */
    public boolean oathVowsEnabled = false;
    public double packHuntRange = 16.0;
    public double packLeaderHealth = 0.25;
    public double packLeaderPortalRange = 16.0;
    public double quarryDriftHeight = 2.0;
    public int quarryDriftRangeBlocks = 16;
    public boolean quarryEnabled = true;
    public int quarryKillsPerMark = 5;
    public double quarryRouteRangeBlocks = 48.0;
    public int quarrySightBlocks = 32;

    // Pacts.
    public boolean dawnEnabled = true;
    public double pactBitterMemoryDrain = 2.0;
    public int pactBrittleBuildingLife = 50;
    public double pactBrittleLives = 0.5;
    public int pactFrailHeartsHealth = 10;
    public int pactHungryVoidHealth = 4;
    public double pactLeanVeinsCaps = 0.5;
    public double pactLeanVeinsChances = 0.5;
    public double pactWaryTraderGaps = 1.5;
    public double pactWaryTraderReputation = 1.25;
    public int pactWindowMinBookTier = 1;
    /**
     * 12000 ticks, ten minutes or half an in-game day.
     */
    public int pactWindowTicks = 12000;
    /** Pact ids sealed at once without asking ("none" seals none); empty asks as usual. */
    public String presetPacts = "";
    /** 0 lets wakes follow the pacts, 1 turns the kept wake off, 2 always binds the no-second-dawn rule. */
    public int wakesMode = 0;

    // Ambitions.
    public boolean ambitionsEnabled = true;
    public int[] ambitionStepCounts = {1, 2, 3, 4};
    public int ruleChangeMax = 3;
    public int ruleChangeSlotPerAmbitions = 3;

    // The turn.
    public int turnAffixBonus = 1;
    /**
     * Off by default; a file without this key keeps false.
     */
    public boolean turnAffixesOnly = false;
    public int turnAffixMinRank = 3;
    public boolean turnEnabled = true;
    public int turnGiftLanterns = 4;
    public int turnGraceDays = 3;
    public int turnHoldTicks = 60;
    public int turnRingElitesCount = 3;
    public int turnRingGapDays = 2;
    public int turnRingsCount = 3;
    public int turnSculkHomeRadiusBlocks = 48;
    public int turnSculkMaxBlocks = 64;
    public int turnVesselRadiusBlocks = 16;
    public int turnVoteTicks = 1200;
    public int turnWardRadiusBlocks = 8;

    // Hardcore, wakes and haunts.
    public int hauntChillCooldownTicks = 1200;
    public int hauntChillCost = 2;
    public int hauntChillRange = 16;
    public int hauntChillTicks = 100;
    public int hauntGustCooldownTicks = 1200;
    public int hauntGustCost = 3;
    /**
     * 6000 ticks, five minutes.
     */
    public int hauntGustPerTeammateTicks = 6000;
    public int hauntGustRange = 16;
    public double hauntGustStrength = 1.2;
    public int hauntOmenCooldownTicks = 600;
    public int hauntOmenCost = 1;
    public int hauntOmenRange = 24;
    public int hauntOmenTicks = 200;
    public double hauntUnrestPerMinute = 1.0;
    public int hauntUnrestStart = 5;
    public int selfWakeFirstIngots = 4;
    public double selfWakeLevelsFactor = 0.5;
    /** Above 0 lets a lone player lay a self wake. */
    public int selfWakeMode = 1;
    public int wakeEscalationLevelsCap = 30;
    public int wakeEscalationLevelsStep = 5;
    public int wakeEscalationStartRevives = 3;
    public int wakeEscalationVigilCapTicks = 400;
    public int wakeEscalationVigilStepTicks = 40;
    public int wakeMinLevels = 1;
    public int wakeMinTicks = 100;
    public boolean wakesEnabled = true;

    // Graves.
    public int graveRunSlowFallTicks = 200;
    public boolean gravesEnabled = true;

    // Runs, backups and the timeline.
    public boolean autoBackupEnabled = true;
    public int autoBackupIntervalMinutes = 60;
    public int autoBackupKeep = 5;
    /**
     * 2048 megabytes is two gigabytes.
     */
    public int autoBackupMaxMegabytes = 2048;
    public boolean saveGuardEnabled = true;
    public boolean telemetryCountersEnabled = true;
    /**
     * 10485760 is 10 × 1024 × 1024, ten mebibytes, held in a long.
     */
    public long telemetryMaxBytes = 10485760;
    public boolean timelineEnabled = true;
    /**
     * 72000 ticks, one hour at 20 ticks per second.
     */
    public int timelineSnapshotTicks = 72000;

    // Skyforge and islet cores.
    public int coreBiomeRadius = 24;
    public int coreDiamonds = 4;
    public int coreDistance = 6;
    public int coreEmeraldCap = 32;
    public int coreEmeralds = 8;
    public int coreEmeraldStep = 2;
    public int skyforgeGemBlocks = 4;
    public int skyforgeNetheriteBlocks = 1;
    public int temperDiamonds = 2;
    public int temperEmeraldCap = 32;
    public int temperEmeralds = 8;
    public int temperEmeraldStep = 2;

    // Mechanics: alchemy and cages.
    public boolean alchemyEnabled = true;
    public boolean alchemyRulesEnabled = true;
    public int blazeConversionTicks = 600;
    public int blazeFreezeTicks = 200;
    /** A percent, 0 to 100. */
    public double buddingAmethystChance = 5.0;
    public boolean cagesEnabled = true;
    /** A percent, 0 to 100. */
    public double creakingHeartChance = 5.0;
    public boolean elderGuardianFromLightning = true;
    /** A percent, 0 to 100. */
    public double heavyCoreChance = 5.0;

    // Automation: storehouses, farm ledgers and waybarrels.
    public boolean copperHopperEnabled = true;
    public boolean farmLedgerEnabled = true;
    public int farmLedgerKindCount = 8;
    public boolean machineRedstoneEnabled = true;
    public boolean processedOrdersEnabled = true;
    public int storehouseCacheTicks = 100;
    public boolean storehouseEnabled = true;
    public int storehouseHalfHeightBlocks = 8;
    public int storehouseMaxContainers = 128;
    public int storehousePageCount = 16;
    public int storehouseRadiusBlocks = 16;
    public boolean waybarrelEnabled = true;
    public int waybarrelMaxLinks = 4;

    // Places: rooms and signals.
    public int roomDebounceTicks = 40;
    public int roomHardCap = 4096;
    public int roomMinGapTicks = 100;
    public int roomOpenCeiling = 2;
    public int roomPollTicks = 1200;
    public int roomRescansPerTick = 2;
    public boolean roomsEnabled = true;
    public int roomVoidProbeDepth = 8;
    public int roomWatchMax = 256;
    public int signalBudgetPerSecond = 20;
    public int[] signalLightTicks = {20, 40, 80};
    public int signalMinorRadius = 32;
    public int signalSameCueTicks = 40;
    public int signalSoundBudgetPerSecond = 9;

    // Kill credit and the void ledger.
    public boolean creditDialogToTopContributor = true;
    public boolean creditShowShares = true;
    public int lostLedgerSize = 32;
    public int voidKillCreditTicks = 200;

    // Interface: hints, look-at readouts, previews and crew marks.
    public int[] codexMilestonePercents = {25, 50, 75, 100};
    /**
     * 6000 ticks, five minutes.
     */
    public int crewMarkAwayTicks = 6000;
    public boolean crewMarksEnabled = true;
    public int ghostPreviewMaxCells = 256;
    /**
     * 360 ticks, 18 seconds.
     */
    public int ghostPreviewTicks = 360;
    public int hintGapTicks = 1200;
    public int hintMaxShows = 3;
    /**
     * 72000 ticks, one hour at 20 ticks per second.
     */
    public int hintRepeatAfterTicks = 72000;
    public boolean hintsEnabled = true;
    public int hintsPerHour = 6;
    public boolean lateJoinDigest = true;
    public int lateJoinQuietTicks = 600;
    /**
     * 5 ticks, a quarter of a second.
     */
    public int lookAtIntervalTicks = 5;
    public int lookAtRange = 8;
    public int quickStackRadius = 8;

    /**
     * Returns the live object, not a copy. A caller that holds on to the reference keeps reading
     * the old values after a later load swaps instance, while calling get again returns the new
     * one.
     */
    public static SkyblockConfig get() {
        return instance;
    }

    /**
     * Built afresh on each call from Fabric's config directory and the mod id, so load and save
     * point at the same file, and migrate's resolveSibling puts the backup beside it.
     */
    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(UltimateSkyblock.MOD_ID + ".json");
    }

    /**
     * Reads the file, migrates it when it is older than {@link #VERSION}, keeps every number in
     * range and writes it back, so new keys appear with their defaults.
     */
    public static void load() {
        // Each early return below leaves instance unchanged and skips save, so a broken file stays
        // on disk for the operator to correct.
        Path path = path();
        // A missing file is not an error; the defaults are used and written out.
        if (!Files.exists(path)) {
            // A fresh default object replaces whatever instance held before, so a reload after the
            // file was deleted also resets every setting.
            instance = new SkyblockConfig();
            // save writes the default object just assigned, creating the directory if needed, so
            // the new file lists every key at its default with configVersion equal to VERSION.
            save();
            return;
        }
        // Declared outside the try so the parsed object outlives the reader and can be replaced by
        // migrate's result further down.
        JsonObject json;
        // try-with-resources closes the reader before migrate copies the file or save rewrites the
        // same path.
        try (Reader reader = Files.newBufferedReader(path)) {
            // An empty file parses to a JSON null, and a top-level array, string or number parses
            // but is not an object; the check below turns all of these into an early return.
            // Malformed text throws instead and lands in the catch.
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                UltimateSkyblock.LOGGER.warn("Could not read {}: not a JSON object, using defaults", path);
                // Returns without touching instance: on the first load it is still the default
                // object, and on a reload the previous settings stay in force.
                return;
            }
            json = parsed.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // The file is left as it is, so an operator's typo is not overwritten.
            UltimateSkyblock.LOGGER.warn("Could not read {}, using defaults", path, e);
            return;
        }
        // The number read here picks one of three paths: equal to VERSION loads directly, lower
        // goes through migrate first, and higher loads without saving.
        int version = ConfigMigration.versionOf(json);
        // A file from a newer build is read as it is and left unwritten, so its extra keys survive.
        boolean newer = version > VERSION;
        // For example, with VERSION at 19 a file at 20 takes this branch, a file at 18 takes the
        // migrate branch, and a file at 19 takes neither and goes straight to Gson.
        if (newer) {
            UltimateSkyblock.LOGGER.warn("{} has config version {}, newer than {}; reading it without writing it back",
                    path.getFileName(), version, VERSION);
        } else if (version < VERSION) {
            // Whatever configVersion the migrated tree holds, the end of load overwrites it with
            // VERSION before saving, so the next start takes the direct path.
            json = migrate(path, json, version);
        }
        SkyblockConfig loaded;
        try {
            // Gson builds the object through the implicit no-argument constructor, so every field
            // starts at its initializer and only keys present in the JSON overwrite it; keys with
            // no matching field are ignored. A wrong type throws here, such as text in a number
            // field, 2.5 in an int field or 3000000000 in an int field.
            loaded = GSON.fromJson(json, SkyblockConfig.class);
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.warn("Could not read {}, using defaults", path, e);
            // loaded is discarded whole, so no field from a half-read file is ever applied; the
            // previous instance stays.
            return;
        }
        // A second, untouched default object supplies every replacement below. It is built after
        // fromJson, so nothing in the file can reach it.
        SkyblockConfig defaults = new SkyblockConfig();
        // An explicit null in the file falls back to the default; arrays are refilled below.
        if (loaded.presetPacts == null) loaded.presetPacts = defaults.presetPacts;
        // Gson writes a JSON null into reference fields but skips it for primitive ones. That is
        // why only the String and the List need this step, while an int or double key set to null
        // keeps its initializer. The restored list is the same unmodifiable List.of object that
        // defaults holds.
        if (loaded.eliteAffixes == null) loaded.eliteAffixes = defaults.eliteAffixes;
        // clamp takes the field names and bounds from RANGES and reports each change as a message.
        // Copying into an ArrayList lets the padding messages be appended whatever kind of list
        // clamp returns. For example, anvilChipChance 150 lies outside [0, 100] and yields one
        // message here.
        List<String> fixes = new ArrayList<>(ConfigRanges.clamp(loaded, RANGES));
        // Arrays shorter than their defaults are padded from them, so no index read runs past the end.
        fixes.addAll(ConfigRanges.padArrays(loaded, defaults, ""));
        // Each fix is logged with the file name only. For files at or below VERSION the corrected
        // object is saved below, so the same warning recurs only if the file is edited again.
        for (String fix : fixes) UltimateSkyblock.LOGGER.warn("Config {}: {}", path.getFileName(), fix);
        // The swap comes only after every correction, so later calls to get see clamped and padded
        // values; the object it replaces is left as it was.
        instance = loaded;
        // Skipped for a newer file because Gson dropped its unknown keys, and rewriting from this
        // object would erase them from disk.
        if (!newer) {
            // Set before save so the written file records the current schema, including a file
            // that was just migrated.
            loaded.configVersion = VERSION;
            // Writes instance, which is now loaded, so clamped values, padded arrays and keys
            // missing from the old file all land on disk.
            save();
        }
    }

    /**
     * Backs the old file up, then carries its boolean decisions over onto the new defaults.
     */
    private static JsonObject migrate(Path path, JsonObject json, int version) {
        // The name comes from the old version and the current time in milliseconds and sits next
        // to the config file. REPLACE_EXISTING below lets a copy with the same name be overwritten
        // instead of failing.
        Path backup = path.resolveSibling(ConfigMigration.backupName(version, System.currentTimeMillis()));
        try {
            // Copies the bytes still on disk, the same content just parsed into json, before the
            // save at the end of load rewrites the file.
            Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed backup is only logged; migration and the later save go ahead, so in that
            // case the old file is replaced with no copy kept.
            UltimateSkyblock.LOGGER.warn("Could not back up {} to {}", path, backup, e);
        }
        // Serialising a fresh object with the same Gson gives a tree holding every field under its
        // Java name, with configVersion at VERSION, for ConfigMigration to lay the carried values
        // onto.
        JsonObject defaults = GSON.toJsonTree(new SkyblockConfig()).getAsJsonObject();
        // Of the three parts of the result used here, carried and moved are only logged, and next
        // is the tree that load goes on to deserialise.
        ConfigMigration.Result result = ConfigMigration.migrate(json, defaults);
        UltimateSkyblock.LOGGER.info("Migrated {} from config version {} to {}; the old file is {}",
                path.getFileName(), version, VERSION, backup.getFileName());
        // Each list is logged only when it is non-empty, so a migration that keeps nothing prints
        // just the summary line above.
        if (!result.carried().isEmpty()) UltimateSkyblock.LOGGER.info("Kept your settings: {}", result.carried());
        if (!result.moved().isEmpty()) UltimateSkyblock.LOGGER.info("Moved to new defaults: {}", result.moved());
        // Only this tree reaches load; it still passes through clamping and padding there like any
        // other file.
        return result.next();
    }

    /**
     * Writes the current instance, whichever object that is, so a caller that edits fields through
     * get can persist them with this. Failures are logged and swallowed, and instance is left as
     * it was.
     */
    public static void save() {
        Path path = path();
        try {
            // Creates the config directory and any missing parents and does nothing when they
            // exist, so a first start on a fresh install can write the file.
            Files.createDirectories(path.getParent());
            // Opened with the default options, which create the file or truncate an existing one,
            // so the serialised object replaces the whole file. try-with-resources flushes and
            // closes the writer.
            try (Writer writer = Files.newBufferedWriter(path)) {
                // Every instance field is written, including those still at their defaults, so the
                // file lists all settings and new keys appear after an upgrade.
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            // Only logged; the caller gets no signal, and the next load reads whatever the disk
            // still holds.
            UltimateSkyblock.LOGGER.warn("Could not write {}", path, e);
        }
    }
}
