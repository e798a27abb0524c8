package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/**
 * The per-skill perk catalog. Each perk hangs off a skill, a tier and a lane. {@link #level()} is
 * the skill level at which the perk becomes reachable.
 */
public enum Perk {
    // Mining
    HOT_STREAK(Skill.MINING, Tier.NOVICE, Lane.HAND),
    SKYWARD_HAND(Skill.MINING, Tier.NOVICE, Lane.REACH),
    STONE_CACHE(Skill.MINING, Tier.NOVICE, Lane.WORKS),
    HAMMER(Skill.MINING, Tier.JOURNEYMAN, Lane.HAND),
    BRIDGEWRIGHT(Skill.MINING, Tier.JOURNEYMAN, Lane.REACH),
    SMELTING_TOUCH(Skill.MINING, Tier.JOURNEYMAN, Lane.WORKS),
    ROCKFALL(Skill.MINING, Tier.EXPERT, Lane.HAND),
    MASONS_REACH(Skill.MINING, Tier.EXPERT, Lane.REACH),
    LONG_ARM(Skill.MINING, Tier.EXPERT, Lane.REACH),
    STONE_FAMILIAR(Skill.MINING, Tier.EXPERT, Lane.WORKS),
    DEEP_PALETTE(Skill.MINING, Tier.OATH, Lane.HAND),
    ROADBUILDER(Skill.MINING, Tier.OATH, Lane.REACH),
    BLUEPRINT(Skill.MINING, Tier.OATH, Lane.WORKS),
    // Woodcutting
    FELLER(Skill.WOODCUTTING, Tier.NOVICE, Lane.HAND),
    CROOK(Skill.WOODCUTTING, Tier.NOVICE, Lane.REACH),
    GROVE_TENDER(Skill.WOODCUTTING, Tier.NOVICE, Lane.WORKS),
    GROVE_FELL(Skill.WOODCUTTING, Tier.JOURNEYMAN, Lane.HAND),
    LINE_RIDER(Skill.WOODCUTTING, Tier.JOURNEYMAN, Lane.REACH),
    COPPICE(Skill.WOODCUTTING, Tier.JOURNEYMAN, Lane.WORKS),
    TIMBERJACK(Skill.WOODCUTTING, Tier.EXPERT, Lane.HAND),
    ROOTBRIDGE(Skill.WOODCUTTING, Tier.EXPERT, Lane.REACH),
    SAP_TAP(Skill.WOODCUTTING, Tier.EXPERT, Lane.WORKS),
    GRAFTMASTER(Skill.WOODCUTTING, Tier.OATH, Lane.HAND),
    WILDWOOD(Skill.WOODCUTTING, Tier.OATH, Lane.REACH),
    BONSAI(Skill.WOODCUTTING, Tier.OATH, Lane.WORKS),
    // Farming
    REAP(Skill.FARMING, Tier.NOVICE, Lane.HAND),
    RANCHER(Skill.FARMING, Tier.NOVICE, Lane.REACH),
    HEARTH_COOK(Skill.FARMING, Tier.NOVICE, Lane.WORKS),
    BROAD_HAND(Skill.FARMING, Tier.JOURNEYMAN, Lane.HAND),
    DRY_FARMING(Skill.FARMING, Tier.JOURNEYMAN, Lane.REACH),
    BLESSED_HOE(Skill.FARMING, Tier.JOURNEYMAN, Lane.WORKS),
    HERDSMAN(Skill.FARMING, Tier.EXPERT, Lane.HAND),
    DROVER(Skill.FARMING, Tier.EXPERT, Lane.REACH),
    SCARECROW(Skill.FARMING, Tier.EXPERT, Lane.WORKS),
    IRIDIUM_SCYTHE(Skill.FARMING, Tier.OATH, Lane.HAND),
    MENAGERIST(Skill.FARMING, Tier.OATH, Lane.REACH),
    POTTED_PLOT(Skill.FARMING, Tier.OATH, Lane.WORKS),
    // Angling
    TWIN_HOOK(Skill.ANGLING, Tier.NOVICE, Lane.HAND),
    BUOY(Skill.ANGLING, Tier.NOVICE, Lane.REACH),
    CHUM(Skill.ANGLING, Tier.NOVICE, Lane.WORKS),
    LET_IT_RUN(Skill.ANGLING, Tier.JOURNEYMAN, Lane.HAND),
    NIGHT_LINE(Skill.ANGLING, Tier.JOURNEYMAN, Lane.REACH),
    EARTHCALLER(Skill.ANGLING, Tier.JOURNEYMAN, Lane.WORKS),
    TACKLE_BOX(Skill.ANGLING, Tier.EXPERT, Lane.HAND),
    SQUALL_LINE(Skill.ANGLING, Tier.EXPERT, Lane.REACH),
    VOID_POND(Skill.ANGLING, Tier.EXPERT, Lane.WORKS),
    HOT_WATER(Skill.ANGLING, Tier.OATH, Lane.HAND),
    MOON_CALL(Skill.ANGLING, Tier.OATH, Lane.REACH),
    SURGE_KEEPER(Skill.ANGLING, Tier.OATH, Lane.WORKS),
    // Slaying
    CLEAVE(Skill.SLAYING, Tier.NOVICE, Lane.HAND),
    GATHER(Skill.SLAYING, Tier.NOVICE, Lane.REACH),
    TRAPPER(Skill.SLAYING, Tier.NOVICE, Lane.WORKS),
    BOSSBREAKER(Skill.SLAYING, Tier.JOURNEYMAN, Lane.HAND),
    WARCRY(Skill.SLAYING, Tier.JOURNEYMAN, Lane.REACH),
    LURE(Skill.SLAYING, Tier.JOURNEYMAN, Lane.WORKS),
    /**
     * Retired perks keep their entry only so stored ids still resolve; the tier and lane they
     * carry are never offered, since of() and active() filter them out.
     */
    VOID_SHOVE(Skill.SLAYING, Tier.NOVICE, Lane.REACH, true),
    WAR_HORN(Skill.SLAYING, Tier.NOVICE, Lane.WORKS, true),
    TELLBREAKER(Skill.SLAYING, Tier.EXPERT, Lane.HAND),
    RALLY(Skill.SLAYING, Tier.EXPERT, Lane.REACH),
    SOUL_JAR(Skill.SLAYING, Tier.EXPERT, Lane.WORKS),
    EXECUTIONER(Skill.SLAYING, Tier.JOURNEYMAN, Lane.HAND, true),
    RETURN_TO_SENDER(Skill.SLAYING, Tier.EXPERT, Lane.REACH, true),
    HEADHUNTER(Skill.SLAYING, Tier.OATH, Lane.HAND),
    PACK_LEADER(Skill.SLAYING, Tier.OATH, Lane.REACH),
    TAXIDERMIST(Skill.SLAYING, Tier.OATH, Lane.WORKS);

    /**
     * The tier ladder; a player holds one perk per tier per skill. {@link #id()} is the lowercase
     * form of the name.
     */
    public enum Tier {
        NOVICE, JOURNEYMAN, EXPERT, OATH;

        private final String id = name().toLowerCase(Locale.ROOT);

        public String id() {
            return id;
        }

        public int level() {
            // Looked up through the config each call, so an edited gate applies at once; levels()
            // must hold one entry per tier, in declaration order.
            return levels()[ordinal()];
        }

        /**
         * The per-tier skill level gates as a single array, built from
         * {@link SkyblockConfig#skillPerkLevels} and the configured oath tier level.
         */
        public static int[] levels() {
            SkyblockConfig cfg = SkyblockConfig.get();
            // Rebuilt from the config on every call rather than cached, which keeps the gates in
            // step with a reloaded config at the cost of a new array each time.
            return PerkRules.tierLevels(cfg.skillPerkLevels, cfg.skillOathPerkLevel);
        }

        public Component displayName() {
            return Component.translatable("perk.ultimateskyblock.tier." + id);
        }

        /**
         * Exact, case-sensitive match against the lowercase id; an unknown or differently cased id
         * yields null.
         */
        public static @Nullable Tier byId(final String id) {
            for (Tier tier : values()) {
                if (tier.id.equals(id)) return tier;
            }
            return null;
        }
    }

    /** The lane a perk sits in within its tier - see {@link #lane()}. */
    public enum Lane {
        HAND, REACH, WORKS;

        private final String id = name().toLowerCase(Locale.ROOT);

        public String id() {
            return id;
        }

        public Component displayName() {
            return Component.translatable("perk.ultimateskyblock.lane." + id);
        }
    }

    private final Skill skill;
    private final Tier tier;
    private final Lane lane;
    private final boolean retired;
    private final String id;

    Perk(final Skill skill, final Tier tier, final Lane lane) {
        this(skill, tier, lane, false);
    }

    Perk(final Skill skill, final Tier tier, final Lane lane, final boolean retired) {
        // The id is the lowercase constant name, and it is what gets stored; renaming a constant
        // orphans the stored ids of players who hold it.
        this.id = name().toLowerCase(Locale.ROOT);
        this.skill = skill;
        this.tier = tier;
        this.lane = lane;
        this.retired = retired;
    }

    /**
     * A perk the tree no longer carries: it stays defined so stored ids keep resolving, but it is
     * never offered, taken or effective.
     */
    public boolean retired() {
        return retired;
    }

    public Skill skill() {
        return skill;
    }

    public Tier tier() {
        // Mason's Reach takes its tier from the config on every call, so a config change moves it
        // without touching stored picks; baseTier() keeps the declared tier.
        return this == MASONS_REACH ? PerkRules.masonTier(SkyblockConfig.get()) : tier;
    }

    /** The tier this perk is declared at, before the configured Mason's Reach tier applies. */
    public Tier baseTier() {
        return tier;
    }

    public Lane lane() {
        return lane;
    }

    public String id() {
        return id;
    }

    /**
     * The skill level at which this perk becomes reachable; Mason's Reach takes its level from the
     * config, every other perk from its tier.
     */
    public int level() {
        // Mason's Reach ignores its tier's gate and reads its level from the config, so its level
        // and tier can disagree with the tier ladder.
        return this == MASONS_REACH ? PerkRules.masonLevel(SkyblockConfig.get()) : tier.level();
    }

    public Component displayName() {
        return Component.translatable("perk.ultimateskyblock." + id);
    }

    /** The perk's detail text. */
    public Component description() {
        return PerkText.details(this);
    }

    /** The perk's ".wins" line. */
    public Component wins() {
        return Component.translatable("perk.ultimateskyblock." + id + ".wins");
    }

    /** Whether this perk is taken and effective; a retired perk never is. */
    public boolean has(ServerPlayer player) {
        // Retired perks are refused here before PerkChoices is asked, so a stored id of a retired
        // perk never takes effect.
        return !retired && PerkChoices.has(player, this);
    }

    /** Every non-retired perk on one skill at one tier, sorted by lane - for the UI. */
    public static List<Perk> of(Skill skill, Tier tier) {
        List<Perk> out = new ArrayList<>();
        for (Perk perk : values()) {
            // Compares the effective tier, so Mason's Reach is listed under whatever tier the
            // config gives it.
            if (perk.skill == skill && perk.tier() == tier && !perk.retired) {
                out.add(perk);
            }
        }
        // Lanes sort by declaration order: HAND, then REACH, then WORKS; two perks in one lane
        // keep their catalog order because the sort is stable.
        out.sort(Comparator.comparing(Perk::lane));
        return out;
    }

    /** Every perk that is not retired. */
    public static List<Perk> active() {
        return Arrays.stream(values()).filter(p -> !p.retired).toList();
    }

    /** The perk with the given id, or {@code null}. */
    public static @Nullable Perk byId(final String id) {
        // Unlike Tier.byId this also resolves retired perks, which is how old stored ids keep
        // loading.
        for (Perk perk : values()) {
            if (perk.id.equals(id)) return perk;
        }
        return null;
    }
}
