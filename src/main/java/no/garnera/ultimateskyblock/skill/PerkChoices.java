package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.network.CrewPayload;
import no.garnera.ultimateskyblock.oath.HunterTier;
import no.garnera.ultimateskyblock.progress.BookState;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.skill.perks.LongArm;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Taking, rechoosing and checking perks. A player holds at most one perk per tier per skill;
 * {@link #mayPick} is the eligibility rule, {@link #choose} takes a perk and {@link #rechoose}
 * clears a tier again at an oathstone for a level cost ({@link SkyblockConfig#skillRechooseLevels}),
 * waived once per perk where a correction is owed (see {@link #correction}).
 */
public final class PerkChoices {
    /**
     * Horizontal half-width of the oathstone search box; with the fixed 3 up and down it scans 13
     * by 7 by 13, or 1183 block positions.
     */
    private static final int STONE_REACH = 6;

    private PerkChoices() {
    }

    /**
     * Whether the book lists {@code held} among this character's correction perks and that
     * correction has not been spent yet - such a rechoose is free.
     */
    public static boolean correction(final MinecraftServer server, final UUID id, final Perk held) {
        BookState book = BookState.get(server);
        // The book keeps a comma-separated list of correction perk ids under this per-player key,
        // and marks each spent one under key plus "/" plus the perk id.
        String key = "correction28/" + id;
        // A null perk never earns a correction. A missing list reads as an empty string, whose
        // split yields one empty entry that matches no perk id.
        return held != null
                && Arrays.asList(Objects.toString(book.archived(key), "").split(",")).contains(held.id())
                && book.archived(key + "/" + held.id()) == null;
    }

    public static boolean has(final ServerPlayer player, final Perk perk) {
        return has(player.level().getServer(), player.getUUID(), perk);
    }

    /** Whether a perk is taken and effective: skills on, perk not retired, level reached and perk held. */
    public static boolean has(final MinecraftServer server, final UUID player, final Perk perk) {
        // Both gates are checked on every call, so turning skills off or lowering a skill level
        // silences perks without removing them from the stored set.
        if (!Skills.active(server) || perk.retired()) return false;
        return Skills.level(server, player, perk.skill()) >= perk.level()
                && SkillState.get(server).of(player).perks().contains(perk.id());
    }

    /**
     * How many perks of one skill a set holds per tier, indexed by {@link Perk.Tier#ordinal()}.
     */
    public static int[] picked(final Set<String> perks, final Skill skill) {
        return picked(perks, skill, Perk::tier);
    }

    /**
     * As {@link #picked(Set, Skill)}, placing each perk at the tier {@code tierOf} gives.
     */
    public static int[] picked(final Collection<String> perks, final Skill skill,
            final Function<Perk, Perk.Tier> tierOf) {
        int[] picked = new int[Perk.Tier.values().length];
        for (String id : perks) {
            Perk perk = Perk.byId(id);
            if (perk != null && perk.skill() == skill) {
                // Ids that no longer resolve, or that belong to another skill, are skipped and
                // never counted.
                picked[countedTier(perks, perk, tierOf).ordinal()]++;
            }
        }
        return picked;
    }

    /**
     * The tier {@code perk} counts at under {@code tierOf}: Mason's Reach falls back to its base
     * tier when another perk of the same skill in {@code perks} already sits on its tier.
     */
    public static Perk.Tier countedTier(final Collection<String> perks, final Perk perk,
            final Function<Perk, Perk.Tier> tierOf) {
        // Only Mason's Reach can move. If a config change lands it on a tier another perk of its
        // skill already fills, it counts at its base tier so the count for that tier stays at one.
        Perk.Tier own = tierOf.apply(perk);
        if (perk != Perk.MASONS_REACH) return own;
        for (String id : perks) {
            Perk other = Perk.byId(id);
            if (other != null && other != perk && other.skill() == perk.skill()
                    && tierOf.apply(other) == own) return perk.baseTier();
        }
        return own;
    }

    private static int[] picked(final MinecraftServer server, final UUID player, final Skill skill) {
        return picked(SkillState.get(server).of(player).perks(), skill);
    }

    /**
     * The perk a set holds on one tier of one skill, or {@code null}.
     */
    public static @Nullable Perk inTier(final Set<String> perks, final Skill skill, final Perk.Tier tier) {
        for (String id : perks) {
            Perk perk = Perk.byId(id);
            // This uses countedTier, so it finds Mason's Reach on the same tier that picked()
            // counted it on.
            if (perk != null && perk.skill() == skill && countedTier(perks, perk, Perk::tier) == tier) return perk;
        }
        return null;
    }

    /** The picks this player has earned but not yet made on a skill. */
    public static int pending(final MinecraftServer server, final UUID player, final Skill skill) {
        if (!Skills.active(server)) return 0;
        return PerkRules.pending(Skills.level(server, player, skill), picked(server, player, skill),
                Perk.Tier.levels());
    }

    /** The eligibility gate (see {@link PerkRules#mayPickFrom}). */
    public static boolean mayPick(final MinecraftServer server, final UUID player, final Perk perk) {
        var skills = SkillState.get(server).of(player);
        // The already-held check and the retired check sit outside PerkRules, so the pure rule
        // sees only levels, tier counts and free picks.
        return Skills.active(server) && !perk.retired() && !skills.perks().contains(perk.id())
                && PerkRules.mayPickFrom(Skills.level(server, player, perk.skill()), perk.level(),
                        perk.tier().ordinal(), picked(skills.perks(), perk.skill()),
                        skills.freePick(perk.skill(), perk.tier()))
                && !HunterTier.later(perk);
    }

    /** The perks this player could take now on one skill. */
    public static List<Perk> choosable(final MinecraftServer server, final UUID player, final Skill skill) {
        List<Perk> out = new ArrayList<>();
        for (Perk perk : Perk.values()) {
            if (perk.skill() == skill && mayPick(server, player, perk)) out.add(perk);
        }
        return out;
    }

    /** Takes a perk if its gate is met; returns whether that happened. */
    public static boolean choose(final ServerPlayer player, final Perk perk) {
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.skills_off"));
            return false;
        }
        UUID id = player.getUUID();
        SkillState state = SkillState.get(server);
        if (state.of(id).perks().contains(perk.id())) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_have", perk.displayName())
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Comes before mayPick so HunterTier can answer the player itself and the generic
        // too-early message is not also sent.
        if (HunterTier.refuses(player, perk)) return false;
        if (!mayPick(server, id, perk)) {
            int level = Skills.level(server, id, perk.skill());
            Perk held = inTier(state.of(id).perks(), perk.skill(), perk.tier());
            // Tell a tier that is already taken apart from a skill level not yet reached.
            Component why = (level >= perk.level() && held != null)
                    ? Component.translatable("message.ultimateskyblock.perk_tier_taken", held.displayName(),
                            perk.tier().displayName(), SkyblockConfig.get().skillRechooseLevels)
                    : Component.translatable("message.ultimateskyblock.perk_too_early",
                            perk.displayName(), perk.skill().displayName(), perk.level());
            Overlay.send(player, why.copy().withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The tier is cleared before adding, so the one-perk-per-tier rule holds even when a free
        // pick lets a filled tier be taken again.
        state.clearTier(id, perk.skill(), perk.tier());
        // Spent before the perk is added, so any free pick on this tier is used up by this choice.
        state.useFreePick(id, perk.skill(), perk.tier());
        state.addPerk(id, perk);
        Hints.deed(player, "perk_taken");
        SkyTriggers.PERK_TAKEN.trigger(player, perk.id(), perk.tier().id());
        Timeline.note(server, "perk", perk.id(), player);
        SkillSync.sendState(player);
        // Runs after the state change and client sync, so it reads the perk set the player now
        // holds.
        LongArm.refresh(player);
        Honed.check(player, perk);
        CrewPayload.broadcast(server);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_chosen", perk.displayName())
                .withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.6F, 1.2F);
        return true;
    }

    /**
     * Clears the player's pick on one tier of one skill so it can be chosen again. Needs an
     * oathstone nearby and costs {@code skillRechooseLevels} experience levels outside creative,
     * unless an unspent correction covers the held perk (see {@link #correction}).
     */
    public static boolean rechoose(final ServerPlayer player, final Skill skill, final Perk.Tier tier) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Only a tier that actually holds a pick may be rechosen; an empty tier is refused before
        // the oathstone and the cost are checked.
        if (!Skills.active(server) || !PerkRules.mayRechoose(tier.ordinal(), picked(server, id, skill))) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_nothing_to_rechoose",
                    skill.displayName(), tier.displayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!nearOathstone(player)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_need_stone")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        BookState book = BookState.get(server);
        // Null when the tier holds nothing counted there; correction() then returns false and the
        // full cost applies.
        Perk held = inTier(SkillState.get(server).of(id).perks(), skill, tier);
        String correction = "correction28/" + id;
        boolean free = correction(server, id, held);
        // Example: with skillRechooseLevels at 5, a player on level 7 drops to 2; an unspent
        // correction makes the cost 0.
        int cost = free ? 0 : SkyblockConfig.get().skillRechooseLevels;
        if (!player.isCreative() && player.experienceLevel < cost) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_need_levels", cost)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Creative players neither pay nor need the levels. The levels are taken before the tier
        // is cleared, and nothing can fail between the two.
        if (!player.isCreative()) player.giveExperienceLevels(-cost);
        SkillState.get(server).clearTier(id, skill, tier);
        Telemetry.note(server, "perk_rechoose", skill.id() + ":" + tier.id(), player);
        // When free is true, held is non-null, because correction() returned false for null; it is
        // marked only after the clear succeeds, so a refused rechoose never spends it.
        if (free) // marks this perk's correction as spent
            book.archive(correction + "/" + held.id(), "used");
        SkillSync.sendState(player);
        LongArm.refresh(player);
        CrewPayload.broadcast(server);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_rechosen",
                skill.displayName(), tier.displayName()).withStyle(ChatFormatting.YELLOW));
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        return true;
    }

    /** Whether an oathstone lies within {@link #STONE_REACH} blocks sideways and 3 blocks up or down. */
    public static boolean nearOathstone(final ServerPlayer player) {
        BlockPos at = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-STONE_REACH, -3, -STONE_REACH),
                at.offset(STONE_REACH, 3, STONE_REACH))) {
            if (player.level().getBlockState(pos).is(ModBlocks.OATHSTONE)) return true;
        }
        return false;
    }

    static String percent(double value) {
        // Whole numbers print with no decimals and others with one, so 3.0 gives "3" and 2.25
        // gives "2.3"; Locale.ROOT keeps the point as the separator.
        return String.format(Locale.ROOT, value == Math.rint(value) ? "%.0f" : "%.1f", value);
    }
}
