/*
 * Keeps the client's copy of the server's skill data and answers the skill screens, toasts and XP
 * bar from it. Three receivers replace whole snapshots (skills, rules, perk state) held in static
 * fields, and every getter reads those fields. A skills payload also compares honed ids with the
 * previous snapshot to raise toasts, rebuilds the perk id set, and starts or extends the XP popup.
 * Levels, tiers and pending picks are not stored; they are worked out on each call from XP, caps
 * and rules through SkillCurve, PerkRules and PerkChoices. A tick callback counts the popup down,
 * and a disconnect callback puts every snapshot back to its empty default.
 */
package no.garnera.ultimateskyblock.client.skill;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientHints;
import no.garnera.ultimateskyblock.network.PerkStatePayload;
import no.garnera.ultimateskyblock.network.SkillFirstPayload;
import no.garnera.ultimateskyblock.network.SkillRulesPayload;
import no.garnera.ultimateskyblock.network.SkillsPayload;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillCurve;
import no.garnera.ultimateskyblock.skill.perks.MasonReach;

import org.jspecify.annotations.Nullable;

/** Client-side holder for the player's skill state, fed by the server payloads. */
public final class ClientSkills {

    /**
     * Empty skills snapshot. onSkills compares the previous snapshot to it by identity, so the
     * first payload after connecting raises no honed toasts; a lastSkill of -1 means no skill.
     */
    private static final SkillsPayload NONE =
        new SkillsPayload(
            List.of(), List.of(), "", -1, 0, false, List.of(), List.of(), List.of(), Map.of(), "");

    /**
     * Rules in force until the server sends its own. Because active is false here, mayPick refuses
     * every pick.
     */
    private static final SkillRulesPayload NO_RULES =
        new SkillRulesPayload(
            false,
            0.8,
            5.0,
            3.0,
            List.of(3, 5, 7),
            11,
            10,
            2,
            List.of(500, 4, 30, 40, 25),
            2,
            5,
            1500,
            2);

    /**
     * With these empty lists, charges and units read 0 for every skill and off is false for every
     * perk.
     */
    private static final PerkStatePayload NO_STATE =
        new PerkStatePayload(List.of(), List.of(), false, List.of());

    private static SkillsPayload skills = NONE;
    private static SkillRulesPayload rules = NO_RULES;
    private static PerkStatePayload state = NO_STATE;
    /**
     * A HashSet copy of the payload's perk list for the contains checks; perks() returns the
     * payload's list instead.
     */
    private static Set<String> perks = Set.of(); // perk ids, for the per-perk checks

    /** The skill recently gained XP — drives the XP progress bar. */
    private static int popupSkill = -1;

    /**
     * Total XP shown in the popup, and the client ticks before the popup expires.
     */
    private static int popupGained;
    private static int popupTicksLeft;

    /**
     * At 20 client ticks a second, 50 ticks keep the popup up for 2.5 seconds.
     */
    static final int POPUP_TICKS = 50;

    private ClientSkills() {}

    public static void register() {
        // Each payload replaces the whole snapshot, so every later derived level uses the new
        // rules.
        ClientPlayNetworking.registerGlobalReceiver(
            SkillRulesPayload.TYPE, (payload, context) -> rules = payload);
        ClientPlayNetworking.registerGlobalReceiver(
            SkillsPayload.TYPE, (payload, context) -> onSkills(payload));
        ClientPlayNetworking.registerGlobalReceiver(
            PerkStatePayload.TYPE, (payload, context) -> state = payload);
        ClientBestiary.register();
        ClientPlayNetworking.registerGlobalReceiver(
            SkillFirstPayload.TYPE,
            (payload, context) -> {
                // The config is checked when each payload arrives, so turning toasts off only
                // suppresses later ones.
                if (ClientConfig.get().skillToasts) FirstToast.show(payload);
            });

        // Clamped at 0, so popupTicksLeft never goes negative between gains.
        ClientTickEvents.END_CLIENT_TICK.register(
            client -> popupTicksLeft = Math.max(0, popupTicksLeft - 1));
        ClientPlayConnectionEvents.DISCONNECT.register(
            (handler, client) -> {
                // Resetting popupSkill to -1 makes popupSkill() return null even if ticks remain
                // from the last server.
                skills = NONE;
                ClientHints.clear();
                rules = NO_RULES;
                state = NO_STATE;
                perks = Set.of();
                popupSkill = -1;
            });
    }

    private static void onSkills(SkillsPayload payload) {
        // The old snapshot is kept so its honed list can be compared with the new one.
        SkillsPayload before = skills;
        skills = payload;
        // A previous snapshot of NONE means nothing is known yet, so existing honed entries are
        // not announced.
        if (before != NONE && ClientConfig.get().skillToasts) toastHoned(before.honed(), payload.honed());
        perks = new java.util.HashSet<>(payload.perks());
        // A lastSkill out of range, such as -1, ends here with no popup or level-up toast; the
        // snapshot and perk set are already updated.
        if (payload.lastSkill() < 0 || payload.lastSkill() >= Skill.values().length) return;
        // Accumulate gains on the same skill while the popup is still showing; each gain restarts the timer.
        if (payload.gained() > 0 && ClientConfig.get().skillXpBar) {
            // With skill 2 showing 30 gained and ticks left, a gain of 12 on skill 2 shows 42; a
            // gain of 12 on skill 3, or after expiry, shows 12.
            popupGained = payload.lastSkill() == popupSkill && popupTicksLeft > 0
                ? popupGained + payload.gained()
                : payload.gained();
            popupSkill = payload.lastSkill();
            popupTicksLeft = POPUP_TICKS;
        }
        if (payload.levelUp() && ClientConfig.get().skillToasts) {
            // skills already holds the new payload, so level(skill) gives the level just reached.
            Skill skill = Skill.values()[payload.lastSkill()];
            SkillToast.show(skill, level(skill), levelNews(skill, level(skill)));
        }
    }

    /**
     * Only ids in after but not in before raise a toast, and removed ids are ignored. An id that
     * names a perk toasts that perk. Otherwise it is matched against each capstone's Honed key.
     */
    private static void toastHoned(List<String> before, List<String> after) {
        for (String id : after) {
            if (before.contains(id)) continue;
            Perk perk = Perk.byId(id);
            if (perk != null) {
                HonedToast.show(perk.displayName(), perk.skill());
                continue;
            }
            for (no.garnera.ultimateskyblock.skill.Capstone capstone :
                    no.garnera.ultimateskyblock.skill.Capstone.values())
                if (no.garnera.ultimateskyblock.skill.Honed.key(capstone).equals(id))
                    HonedToast.show(capstone.displayName(), capstone.skill());
        }
    }

    /** Whether the player has honed this capstone. */
    public static boolean honed(no.garnera.ultimateskyblock.skill.Capstone capstone) {
        // Uses the same Honed.key form that toastHoned matches against.
        return skills.honed().contains(no.garnera.ultimateskyblock.skill.Honed.key(capstone));
    }

    /** The notification line for a level-up. */
    private static net.minecraft.network.chat.Component levelNews(Skill skill, int level) {
        // Checks run in order: an open pick comes first, then the capstone level, then the knack
        // level, else the bonus line. At the capstone level with a pick still open, the pick
        // message wins.
        if (pending(skill) > 0)
            return net.minecraft.network.chat.Component.translatable(
                "toast.ultimateskyblock.perk_pick",
                net.minecraft.network.chat.Component.keybind(
                    "key.ultimateskyblock.skills"));
        if (level == rules.capstoneLevel())
            return net.minecraft.network.chat.Component.translatable(
                "toast.ultimateskyblock.capstone",
                no.garnera.ultimateskyblock.skill.Capstone.of(skill).displayName(),
                net.minecraft.network.chat.Component.keybind("key.ultimateskyblock.perk"));
        if (level == rules.knackLevel())
            return net.minecraft.network.chat.Component.translatable(
                "toast.ultimateskyblock.knack",
                no.garnera.ultimateskyblock.skill.Knack.of(skill).displayName());
        return bonusLine(skill, level);
    }

    public static boolean active() {
        return rules.active();
    }

    public static SkillRulesPayload rules() {
        return rules;
    }

    public static String oath() {
        return skills.oath();
    }

    /** The oath-favoured skill, or null without a known oath. */
    public static @org.jspecify.annotations.Nullable Skill favoured() {
        // An empty or unknown oath id gives null here.
        no.garnera.ultimateskyblock.oath.Oath oath =
            no.garnera.ultimateskyblock.oath.Oath.byId(skills.oath());
        return oath == null ? null : oath.favoured();
    }

    public static long xp(Skill skill) {
        // Lists are indexed by skill ordinal, and a list too short for this skill reads as 0 XP.
        return skill.ordinal() < skills.xp().size() ? skills.xp().get(skill.ordinal()) : 0;
    }

    public static int cap(Skill skill) {
        // A missing cap entry reads as 10.
        return skill.ordinal() < skills.caps().size() ? skills.caps().get(skill.ordinal()) : 10;
    }

    /** Level derives from XP and the cap. */
    public static int level(Skill skill) {
        // The rules' steepXpPerLevel also enters the curve, so levels can change when new rules
        // arrive even with the same XP.
        return SkillCurve.level(xp(skill), cap(skill), rules.steepXpPerLevel());
    }

    public static long into(Skill skill) {
        return SkillCurve.into(xp(skill), cap(skill), rules.steepXpPerLevel());
    }

    public static long need(Skill skill) {
        return SkillCurve.need(xp(skill), cap(skill), rules.steepXpPerLevel());
    }

    public static List<String> perks() {
        return skills.perks();
    }

    private static int[] tierLevels() {
        // The boxed perk levels are unboxed, and PerkRules combines them with the oath perk level.
        // tierLevel indexes the result by Tier ordinal.
        int[] levels = rules.perkLevels().stream().mapToInt(Integer::intValue).toArray();
        return no.garnera.ultimateskyblock.skill.PerkRules.tierLevels(levels, rules.oathPerkLevel());
    }

    /** The level a tier unlocks at. */
    public static int tierLevel(no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        return tierLevels()[tier.ordinal()];
    }

    /** A perk's effective tier — Mason's Reach follows its farm level. */
    public static no.garnera.ultimateskyblock.skill.Perk.Tier tier(
            no.garnera.ultimateskyblock.skill.Perk perk) {
        // Mason's Reach takes the tier that its farm level falls in among the perk levels, so its
        // tier follows the rules. Every other perk keeps its own tier.
        return perk == no.garnera.ultimateskyblock.skill.Perk.MASONS_REACH
            ? MasonReach.tier(
                rules.masonFarmLevel(),
                rules.perkLevels().stream().mapToInt(Integer::intValue).toArray())
            : perk.tier();
    }

    /** A perk's unlock level. */
    public static int level(no.garnera.ultimateskyblock.skill.Perk perk) {
        // For Mason's Reach the unlock level is the farm level itself, not the level of the tier
        // it lands in.
        return perk == no.garnera.ultimateskyblock.skill.Perk.MASONS_REACH
            ? rules.masonFarmLevel()
            : tierLevel(tier(perk));
    }

    /** The active perks in one skill's tier. */
    public static java.util.List<no.garnera.ultimateskyblock.skill.Perk> perksIn(
            Skill skill, no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        // Tiers come from tier(perk), so Mason's Reach is listed under its effective tier.
        return no.garnera.ultimateskyblock.skill.Perk.active().stream()
            .filter(perk -> perk.skill() == skill && tier(perk) == tier)
            // Stable lane order.
            .sorted(java.util.Comparator.comparing(
                no.garnera.ultimateskyblock.skill.Perk::lane))
            .toList();
    }

    /** Whether this perk is active: picked and its unlock level reached. */
    public static boolean has(no.garnera.ultimateskyblock.skill.Perk perk) {
        // Both conditions must hold, so a perk picked before its unlock level stays inactive until
        // the skill reaches it.
        return picked(perk) && level(perk.skill()) >= level(perk);
    }

    /** Whether the player has picked this perk. */
    public static boolean picked(no.garnera.ultimateskyblock.skill.Perk perk) {
        return perks.contains(perk.id());
    }

    /** The picks per tier, as counted by PerkChoices. */
    private static int[] picked(no.garnera.ultimateskyblock.skill.Skill skill) {
        // Passing ClientSkills::tier makes the count use effective tiers, matching perksIn and
        // inTier.
        return no.garnera.ultimateskyblock.skill.PerkChoices.picked(perks, skill, ClientSkills::tier);
    }

    /** The picked perk standing in one tier. */
    public static no.garnera.ultimateskyblock.skill.@org.jspecify.annotations.Nullable Perk
            inTier(no.garnera.ultimateskyblock.skill.Skill skill,
                   no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        // Returns the first perk in lane order that is picked and that PerkChoices counts in this
        // tier, or null when none is.
        for (no.garnera.ultimateskyblock.skill.Perk perk : perksIn(skill, tier))
            if (picked(perk)
                    && no.garnera.ultimateskyblock.skill.PerkChoices.countedTier(perks, perk, ClientSkills::tier)
                        == tier)
                return perk;
        return null;
    }

    /** Whether this tier's pick is free. */
    public static boolean free(
            no.garnera.ultimateskyblock.skill.Skill skill,
            no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        // Free picks use "skill:tier" keys, so they never match the "correction:" keys checked
        // below.
        return skills.freePicks().contains(skill.id() + ":" + tier.id());
    }

    /** Whether a correction pick is granted for this tier. */
    public static boolean correction(
            no.garnera.ultimateskyblock.skill.Skill skill,
            no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        return skills.freePicks().contains("correction:" + skill.id() + ":" + tier.id());
    }

    /** Picks available but not yet made in this skill. */
    public static int pending(no.garnera.ultimateskyblock.skill.Skill skill) {
        // Combines the current level, the picks per tier and the tier unlock levels.
        return no.garnera.ultimateskyblock.skill.PerkRules.pending(
            level(skill), picked(skill), tierLevels());
    }

    /** Pending picks summed across all skills. */
    public static int pending() {
        int pending = 0;
        for (no.garnera.ultimateskyblock.skill.Skill skill :
                no.garnera.ultimateskyblock.skill.Skill.values())
            pending += pending(skill);
        return pending;
    }

    /** Whether picking this perk is allowed now. */
    public static boolean mayPick(no.garnera.ultimateskyblock.skill.Perk perk) {
        // Evaluation stops at the first false test, so with inactive rules or an already picked
        // perk PerkRules is never asked.
        return active()
            && !picked(perk)
            && no.garnera.ultimateskyblock.skill.PerkRules.mayPickFrom(
                level(perk.skill()),
                level(perk),
                tier(perk).ordinal(),
                picked(perk.skill()),
                free(perk.skill(), tier(perk)))
            && !no.garnera.ultimateskyblock.oath.HunterTier.later(perk);
    }

    /** Whether this tier's pick may be rechosen. */
    public static boolean mayRechoose(
            no.garnera.ultimateskyblock.skill.Skill skill,
            no.garnera.ultimateskyblock.skill.Perk.Tier tier) {
        return no.garnera.ultimateskyblock.skill.PerkRules.mayRechoose(
            tier.ordinal(), picked(skill));
    }

    /** A perk's progress on one deed. */
    public static int deed(no.garnera.ultimateskyblock.skill.Perk perk, int index) {
        // Deed progress is keyed "perkId#index", and an absent key reads as 0.
        return skills.deeds().getOrDefault(perk.id() + "#" + index, 0);
    }

    /** Progress toward a capstone's mastery deed. */
    public static int masterDeed(
            no.garnera.ultimateskyblock.skill.Capstone capstone, int index) {
        return skills.deeds().getOrDefault(
            no.garnera.ultimateskyblock.skill.MasterDeeds.key(capstone, index), 0);
    }

    /** How many of a perk's deeds have reached their target. */
    public static int deedsDone(no.garnera.ultimateskyblock.skill.Perk perk) {
        int done = 0;
        // Runs over the perk's deed count and counts each deed whose progress has reached its
        // target.
        for (int i = 0; i < no.garnera.ultimateskyblock.skill.PerkDeeds.count(perk); i++)
            if (deed(perk, i) >= no.garnera.ultimateskyblock.skill.PerkDeeds.target(perk, i))
                done++;
        return done;
    }

    /** Whether the player has honed this perk. */
    public static boolean honed(no.garnera.ultimateskyblock.skill.Perk perk) {
        return skills.honed().contains(perk.id());
    }

    public static boolean hasKnack(no.garnera.ultimateskyblock.skill.Knack knack) {
        // Every skill at or past the rules' knack level has its knack.
        return level(knack.skill()) >= rules.knackLevel();
    }

    public static int capstoneLevel() {
        return rules.capstoneLevel();
    }

    public static int charges(Skill skill) {
        // Read from the perk-state snapshot by skill ordinal, with 0 when the list is too short.
        return skill.ordinal() < state.charges().size() ? state.charges().get(skill.ordinal()) : 0;
    }

    public static int units(Skill skill) {
        return skill.ordinal() < state.units().size() ? state.units().get(skill.ordinal()) : 0;
    }

    /** Units of this skill per capstone charge, at least 1. */
    public static int unitsPerCharge(no.garnera.ultimateskyblock.skill.Capstone capstone) {
        // A missing entry reads as 1, and 0 or negative values are raised to 1, so callers may
        // divide by the result.
        java.util.List<Integer> charge = rules.capstoneCharge();
        return Math.max(
            1,
            capstone.skill().ordinal() < charge.size()
                ? charge.get(capstone.skill().ordinal())
                : 1);
    }

    /** The charge ceiling — one more for the favoured skill from level 15. */
    public static int maxCharges(Skill skill) {
        // favoured() is null without a known oath, so no skill gets the extra charge then. With a
        // base of 2, the favoured skill at level 15 gets 3.
        return rules.maxCharges() + (skill == favoured() && level(skill) >= 15 ? 1 : 0);
    }

    public static boolean wide() {
        return state.wide();
    }

    public static boolean off(no.garnera.ultimateskyblock.skill.Perk perk) {
        // Perk ids listed as off in the perk-state snapshot.
        return state.off().contains(perk.id());
    }

    /** XP progress through the current level, 0.0–1.0. */
    public static double progress(Skill skill) {
        long need = need(skill);
        // A need of 0 or less shows a full bar and avoids dividing by zero. Into 30 with need 120
        // gives 0.25.
        return need <= 0 ? 1.0 : (double) into(skill) / need;
    }

    /** What a level is worth, translated. */
    public static net.minecraft.network.chat.Component bonusLine(Skill skill, int level) {
        return bonusLine(skill, level, true);
    }

    /** Compact or full form of the bonus line. */
    public static net.minecraft.network.chat.Component bonusLine(
            Skill skill, int level, boolean compact) {
        // The ROOT locale keeps the decimal point a dot. A doublePerLevel of 0.8 at level 4 gives
        // "3.2".
        String pct =
            String.format(java.util.Locale.ROOT, "%.1f", level * rules.doublePerLevel());
        return switch (skill) {
            // The compact form shows only the double chance. The full form adds the sapling and
            // apple figures, rounded to whole numbers.
            case WOODCUTTING -> compact
                ? net.minecraft.network.chat.Component.translatable(
                    "skill.ultimateskyblock.bonus.double", pct)
                : net.minecraft.network.chat.Component.translatable(
                    "skill.ultimateskyblock.bonus.woodcutting",
                    pct,
                    String.format(java.util.Locale.ROOT, "%.0f", level * rules.saplingPerLevel()),
                    String.format(java.util.Locale.ROOT, "%.0f", level * rules.applePerLevel()));
            // Slaying ignores pct and scales ClientSlaying's spoils-per-level value instead.
            case SLAYING -> net.minecraft.network.chat.Component.translatable(
                compact
                    ? "skill.ultimateskyblock.bonus.slaying"
                    : "skill.ultimateskyblock.bonus.slaying_long",
                String.format(java.util.Locale.ROOT, "%.1f",
                    level * no.garnera.ultimateskyblock.client.skill.ClientSlaying.spoilsPerLevel()));
            case ANGLING -> net.minecraft.network.chat.Component.translatable(
                "skill.ultimateskyblock.bonus.angling", pct);
            // Every other skill shows the double chance in both forms.
            default -> net.minecraft.network.chat.Component.translatable(
                "skill.ultimateskyblock.bonus.double", pct);
        };
    }

    public static @Nullable Skill popupSkill() {
        // Null when no skill is set or the popup has run out.
        return popupSkill >= 0 && popupTicksLeft > 0 ? Skill.values()[popupSkill] : null;
    }

    public static int popupGained() {
        return popupGained;
    }

    public static float popupAlpha() {
        if (popupTicksLeft <= 0) return 0.0f;
        // Alpha stays 1.0 from 50 down to 10 ticks, then drops linearly. At 5 ticks it is 0.5.
        return Math.min(1.0f, popupTicksLeft / 10.0f); // fade over the last half-second
    }
}
