package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.fishing.AnglingRules;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lead.ZombiePity;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.skill.perks.Forester;
import no.garnera.ultimateskyblock.skill.perks.MiningPerks;
import no.garnera.ultimateskyblock.skill.perks.farming.Festival;
import no.garnera.ultimateskyblock.tally.LoopGuard;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.OneShot;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.LoneHand;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Skill progression: xp grants from harvests, kills, growth and breeding, levels read through the
 * curve and the cap, and the xp drain on death.
 *
 * <p>The admin entry points are {@link #level} and {@link #setLevel}.
 */
public final class Skills {
    /**
     * Fired after a skill's xp changes. {@code gain} is the change, 0 for the admin setter.
     */
    public interface Listener {
        /**
         * xp is the skill's total after the change; gain is negative for a drain and 0 for the
         * admin setter, and leveled is true only when a grant crossed into a higher level.
         */
        void onXp(ServerPlayer player, Skill skill, long xp, int gain, boolean leveled);
    }

    /**
     * A tree growth captured before it happens: the saplings it covers and whether the growth
     * was natural.
     */
    private record Growing(ServerLevel level, BlockPos pos, List<BlockPos> spots, boolean natural) {}

    /**
     * Listeners are only ever added and run in registration order on every xp change; nothing
     * removes them, so registering twice calls twice.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /** The tree forming right now, until the growth event consumes it. */
    private static @Nullable Growing growing;

    /** One-shot messages already shown this session, so they are not repeated. */
    private static final Set<String> TOLD = new HashSet<>();

    private Skills() {}

    public static void register() {
        PlacedBlocks.init();
        Tended.init();
        SkillSources.register();
        SkillSync.register();
        Bestiary.register();
        Perks.register();
        PerkKey.register();
        Capstones.register();
        Honed.register();
        Chords.register();
        Waymarks.register();
        CrewDepot.register();
        PerkMigration.register();
        ServerLivingEntityEvents.AFTER_DEATH.register(Skills::afterDeath);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Per-session state is dropped on stop so a new server in the same process starts with
            // fresh one-shot messages and no stale tree capture.
            TOLD.clear();
            growing = null;
        });
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Whether skills apply at all in this server's world: the flag and a SkyBlock world. */
    public static boolean active(MinecraftServer server) {
        return SkyblockConfig.get().skillsEnabled && SkyblockState.isSkyblock(server);
    }

    /** The skill favoured by the player's saved oath, or null. */
    public static @Nullable Skill favoured(MinecraftServer server, UUID player) {
        return favoured(SkillState.get(server).of(player).oath());
    }

    /** A stored oath id read back to its skill; gone or unknown favours nothing. */
    static @Nullable Skill favoured(String oathId) {
        final Oath oath = Oath.byId(oathId);
        return oath == null ? null : oath.favoured();
    }

    /** The level cap that applies to this skill for this player (the oath's favoured skill uses the oath cap). */
    public static int cap(MinecraftServer server, UUID player, Skill skill) {
        return cap(favoured(server, player), skill);
    }

    /**
     * The cap for a skill when the favoured skill is already known. Same clamp as the keyed
     * overload.
     */
    static int cap(@Nullable Skill favoured, Skill skill) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        // The result never exceeds 15, whatever the config says; the favoured skill reads the oath
        // cap, every other skill the base cap.
        return Math.min(SkillCurve.MAX_LEVEL, skill == favoured ? cfg.skillOathCap : cfg.skillBaseCap);
    }

    public static long xp(MinecraftServer server, UUID player, Skill skill) {
        return SkillState.get(server).of(player).xp(skill);
    }

    public static int level(MinecraftServer server, UUID player, Skill skill) {
        return SkillCurve.level(xp(server, player, skill), cap(server, player, skill));
    }

    public static int level(ServerPlayer player, Skill skill) {
        final MinecraftServer server = player.level().getServer();
        return active(server) ? level(server, player.getUUID(), skill) : 0;
    }

    /**
     * Admin entry point: sets a skill to the exact level, clamped between 0 and the cap.
     * Notifies listeners with a gain of 0; no level-up message is sent.
     */
    public static void setLevel(ServerPlayer player, Skill skill, int level) {
        final MinecraftServer server = player.level().getServer();
        // A negative level becomes 0 and one above the cap becomes the cap, e.g. level 20 with cap
        // 12 stores the xp for level 12.
        final int clamped = Math.max(0, Math.min(level, cap(server, player.getUUID(), skill)));
        SkillState.get(server).setXp(player.getUUID(), skill, SkillCurve.xpFor(clamped));
        for (Listener listener : LISTENERS) listener.onXp(player, skill, SkillCurve.xpFor(clamped), 0, false);
    }

    /**
     * Grants raw base xp for a definite action, before multipliers and caps. Returns the amount
     * actually added (0 when gated off or the cap refused it).
     */
    public static long award(ServerPlayer player, Skill skill, int amount) {
        return amount > 0 && earning(player) ? grant(player, skill, amount) : 0L;
    }

    private static long grant(ServerPlayer player, Skill skill, int amount) {
        final MinecraftServer server = player.level().getServer();
        final SkyblockConfig cfg = SkyblockConfig.get();
        final UUID id = player.getUUID();
        final int cap = cap(server, id, skill);
        final long before = xp(server, id, skill);
        final long max = SkillCurve.xpFor(cap);
        // The oath multiplier applies only to the skill the player's current oath favours; every
        // other skill uses 1.0.
        final double oath = skill == favoured(server, id) ? cfg.skillOathXpMultiplier : 1.0;
        // At the cap the grant only feeds mastery: no mentor bonus, no message.
        if (before >= max) {
            Telemetry.count(server, player, "xp_refused." + skill.id(), amount);
            Mastery.add(player, skill, SkillXp.granted(amount, SkillXp.scale(cfg.skillXpScale, skill.ordinal()), oath, 1.0));
            return 0L;
        }
        double mentor = 1.0;
        final ServerPlayer ahead = mentor(player, skill);
        if (ahead != null) {
            mentor = cfg.skillMentorMultiplier;
            tellOnce(player, "mentor:" + skill.id(), Component.translatable("message.ultimateskyblock.skill_mentor", ahead.getDisplayName(), skill.displayName(), PerkChoices.percent(cfg.skillMentorMultiplier)));
        }
        final double scale = SkillXp.scale(cfg.skillXpScale, skill.ordinal());
        // Angling pays a reduced factor at early levels.
        final double early = skill == Skill.ANGLING ? SkillXp.early(level(server, id, skill), cfg.anglingEarlyLevel, cfg.anglingEarlyXpFactor) : 1.0;
        // The second figure is the gain without the mentor bonus, used for mastery overflow.
        return add(player, skill, soloGranted(server, amount, scale * early, oath, mentor), true,
                soloGranted(server, amount, scale * early, oath, 1.0));
    }

    // With Lone Hand off this is the plain grant; with it on, the raw scaled grant is adjusted
    // first and the oath and mentor factors are applied once afterwards.
    private static long soloGranted(MinecraftServer server, int amount, double scale, double oath, double mentor) {
        if (!LoneHand.active(server)) return SkillXp.granted(amount, scale, oath, mentor);
        // Rounding happens once after both factors, so small grants are not rounded away at each
        // step.
        return Math.round(LoneHand.skillXp(server, SkillXp.granted(amount, scale, 1.0, 1.0)) * oath * mentor);
    }

    /**
     * The first other living, non-spectator, non-ghost real player in the same level and within
     * mentor range whose level in the skill is higher than the player's - or null.
     */
    public static @Nullable ServerPlayer mentor(ServerPlayer player, Skill skill) {
        final MinecraftServer server = player.level().getServer();
        final SkyblockConfig cfg = SkyblockConfig.get();
        final int own = level(server, player.getUUID(), skill);
        // Squared range, compared against the squared distance.
        final double range = (double) cfg.skillMentorRange * cfg.skillMentorRange;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == player || other.level() != player.level() || !other.isAlive() || other.isSpectator()) continue;
            if (other instanceof FakePlayer || Ghosts.isGhost(other)) continue;
            if (other.distanceToSqr(player) > range) continue;
            // The first player in list order with a higher level wins, not the most skilled one;
            // an equal level never counts.
            if (level(server, other.getUUID(), skill) > own) return other;
        }
        return null;
    }

    /**
     * Grants xp as given, without scaling or mastery overflow. Still capped and still notifies
     * listeners.
     */
    public static long gift(ServerPlayer player, Skill skill, int amount) {
        // Unlike award this checks only the skill flag and world, not earning, so creative,
        // spectator and fake players can still receive gifts.
        return active(player.level().getServer()) && amount > 0 ? add(player, skill, amount, false, amount) : 0L;
    }

    /**
     * The shared grant tail: caps the gain, feeds any overflow past the cap into {@link Mastery}
     * when {@code feedMastery} is set, and notifies listeners. {@code unmentored} is the gain
     * without the mentor multiplier.
     */
    private static long add(ServerPlayer player, Skill skill, long amount, boolean feedMastery, long unmentored) {
        final MinecraftServer server = player.level().getServer();
        final UUID id = player.getUUID();
        final int cap = cap(server, id, skill);
        final long before = xp(server, id, skill);
        // The new total never passes the cap's xp; a negative amount is never passed here, since
        // both callers require a positive grant.
        final long after = Math.min(SkillCurve.xpFor(cap), before + amount);
        // Counts the part the cap refused.
        Telemetry.count(server, player, "xp_refused." + skill.id(), amount - Math.max(0L, after - before));
        if (feedMastery && before + amount > SkillCurve.xpFor(cap)) {
            // Only the part past the cap goes to mastery, and Mastery.unmentored removes the
            // mentor share using the two gain figures.
            Mastery.add(player, skill, Mastery.unmentored(before + amount - SkillCurve.xpFor(cap), amount, unmentored));
        }
        if (after <= before) return 0L; // already at the skill's ceiling - hold steady
        SkillState.get(server).setXp(id, skill, after);
        final int from = SkillCurve.level(before, cap);
        final int to = SkillCurve.level(after, cap);
        // The level-up effects fire once, for the final level, even when a single grant jumps
        // several levels.
        if (to > from) levelUp(player, skill, to);
        // The gain is cast to int; a single grant above the int range would wrap in the listener
        // call only.
        for (Listener listener : LISTENERS) listener.onXp(player, skill, after, (int) (after - before), to > from);
        return after - before;
    }

    private static void levelUp(ServerPlayer player, Skill skill, int level) {
        Timeline.note(player.level().getServer(), "level", skill.id() + " " + level, player);
        if (level >= SkillCurve.MAX_LEVEL) Feats.masterOfACraft(player);
        Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.skill_level",
                skill.displayName(), level).withStyle(ChatFormatting.GOLD));
        // Pitch rises with level: level 5 plays at 1.3 + 0.1 = 1.4.
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("level.up"), 1.3f + 0.02f * level, 0.4f);
        // Hint for anglers reaching level 2.
        if (skill == Skill.ANGLING && level >= 2) Hints.on(player, "angling_level_2");
        // Hint when a perk choice is waiting.
        if (PerkChoices.pending(player.level().getServer(), player.getUUID(), skill) > 0) {
            Hints.on(player, "perk_pending");
        }
    }

    private static void tellOnce(ServerPlayer player, String what, Component message) {
        // Keys include the player id, so each player sees each message once per server session.
        OneShot.tell(TOLD, player.getUUID() + ":" + what,
                () -> Overlay.send(player, message.copy().withStyle(ChatFormatting.GRAY)));
    }

    /** Whether this player earns skill xp: gate on, SkyBlock world, a real non-spectator, non-creative player. */
    public static boolean earning(ServerPlayer player) {
        return active(player.level().getServer())
            && !(player instanceof FakePlayer) && !player.isSpectator() && !player.isCreative();
    }

    // ---- Hooks (called from mixins) ----

    // Records the block being broken and whether breaking it would earn xp; endHarvest pays
    // out once the break completes.
    public static void beginHarvest(ServerPlayer player, BlockPos pos) {
        final ServerLevel level = player.level();
        if (!active(level.getServer())) return;
        final BlockState state = level.getBlockState(pos);
        final boolean placed = PlacedBlocks.isPlaced(level, pos);
        final boolean canDrop = player.hasCorrectToolForDrops(state);
        final boolean present = earning(player);
        final SkillSources.BlockSource source = SkillSources.block(state);
        // Earns only for an earning player, a known source, a natural (or mature) block and, where required, the right tool.
        final boolean counts = present && source != null && (!placed || source.mature()) && (!source.tool() || canDrop);
        // Only one harvest is held at a time; begin stores it until endHarvest reads and ends it.
        Harvest.begin(new Harvest(player, pos.immutable(), state, placed, canDrop, present, counts));
    }

    public static void endHarvest(ServerPlayer player, BlockPos pos, boolean broken) {
        final Harvest harvest = Harvest.current();
        // The record is ended before any checks, so an aborted or mismatched break never leaves a
        // stale harvest behind.
        Harvest.end();
        // Only a completed break of the recorded block is settled.
        if (harvest == null || !broken || !harvest.pos().equals(pos)) return;
        // A broken block loses its placed and tended marks.
        PlacedBlocks.clear(player.level(), pos);
        Tended.clear(player.level(), pos);
        final SkillSources.BlockSource source = SkillSources.block(harvest.state());
        if (!harvest.counts()) return;

        if (source != null) {
            grant(player, source.skill(), source.skill() == Skill.MINING ? MiningPerks.minedXp(player, pos, harvest.state(), source.xp()) : source.xp());
            instrumentHarvest(player, harvest.state(), source.skill());
            if (source.skill() == Skill.FARMING) Discoveries.harvest(player, harvest.state());
            Capstones.onHarvest(player, pos, harvest.state(), source);
            // Woodcutting runs the replant and felling perks; mining feeds the oath and mining perks.
            if (source.skill() == Skill.WOODCUTTING) { Perks.replant(player, pos, harvest.state()); Perks.fell(player, pos, harvest.state()); }
            else if (source.skill() == Skill.MINING) { Oaths.onMined(player); MiningPerks.mined(player, pos, harvest.state()); }
        }
    }

    // Opens the kill window for a mob killed by a real player; endKill closes it after the loot.
    public static void beginKill(LivingEntity victim) {
        if (!(victim.level() instanceof ServerLevel level) || !active(level.getServer())) return;
        // Player victims are rejected before the killer lookup, so no kill window ever opens for
        // them.
        if (victim instanceof Player) return; // never reward a player kill
        if (!(killer(victim) instanceof ServerPlayer player)) return;
        if (player instanceof FakePlayer) return;
        Kill.begin(new Kill(victim, player, earning(player)));
    }

    // Lets ZombiePity see the finished kill, then closes the window.
    public static void endKill() {
        final Kill kill = Kill.current();
        // ZombiePity runs before the window closes so it can still read the kill.
        if (kill != null) ZombiePity.afterLoot(kill);
        Kill.end();
    }

    /** The last player to hurt the victim, else the recorded kill credit. */
    private static @Nullable Player killer(LivingEntity victim) {
        final Player direct = victim.getLastHurtByPlayer();
        if (direct != null) return direct;
        return KillCredit.killer(victim);
    }

    /** The double-catch chance from the angling level, or 0 when the player is not earning. */
    public static double doubleCatchChance(ServerPlayer player) {
        return earning(player) ? AnglingRules.doubleChance(level(player, Skill.ANGLING), SkyblockConfig.get().anglingDoubleCatchPerLevel) : 0.0;
    }

    // ---- Anti-cheese sensors ----

    /**
     * A block was placed: mark it player-placed if it teaches a skill or is watched by
     * {@link LoopGuard}, and record who planted saplings and crops.
     */
    public static void onPlaced(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player who) {
        if (!active(level.getServer())) return;
        OathPathFeeds.placed(level, pos, state, who);
        // Only blocks that teach a skill or are watched by LoopGuard are marked, which keeps the
        // per-chunk sets small.
        if (SkillSources.teaches(state) || LoopGuard.watches(state)) PlacedBlocks.mark(level, pos);
        if (state.is(BlockTags.SAPLINGS) || SkillSources.ripens(state)) {
            // A block placed by no player or by a fake player drops any older planter, so
            // automation cannot inherit credit.
            if (who instanceof ServerPlayer player && !(player instanceof FakePlayer)) Tended.mark(level, pos, player.getUUID());
            else Tended.clear(level, pos);
        }
    }

    /**
     * Records the planter of a ripening crop; a fake player clears the mark instead.
     */
    public static void planted(ServerLevel level, BlockPos pos, ServerPlayer planter) {
        if (active(level.getServer()) && SkillSources.ripens(level.getBlockState(pos))) {
            if (planter instanceof FakePlayer) Tended.clear(level, pos);
            else Tended.mark(level, pos, planter.getUUID());
        }
    }

    /**
     * A crop grew: if it has just become ripe, award farming xp to its planter when online.
     */
    public static void onCropGrew(ServerLevel level, BlockPos pos, BlockState before) {
        // Only the step from unripe to ripe pays; a crop that was already ripe, or a block that
        // does not ripen, is ignored.
        if (!SkillSources.ripens(before) || SkillSources.ripe(before) || !active(level.getServer())) return;
        final BlockState now = level.getBlockState(pos);
        // The block must still be the same crop and now ripe; a block that changed kind pays
        // nothing.
        final UUID planter = now.is(before.getBlock()) && SkillSources.ripe(now) ? Tended.by(level, pos) : null;
        final ServerPlayer who = planter == null ? null : level.getServer().getPlayerList().getPlayer(planter);
        if (who != null) award(who, Skill.FARMING, SkillSources.plantedRipeXp());
    }

    /**
     * A piston moved blocks: placed marks move with them.
     */
    public static void onPistonMove(ServerLevel level, List<BlockPos> toPush, Direction direction) {
        if (!active(level.getServer())) return;
        final List<BlockPos> marked = new ArrayList<>();
        // All marks are collected and cleared first, then written at the new spots, so a block
        // pushed into another marked block's old place is not wiped.
        for (BlockPos pos : toPush) if (PlacedBlocks.isPlaced(level, pos)) { marked.add(pos); PlacedBlocks.clear(level, pos); }
        for (BlockPos pos : marked) PlacedBlocks.mark(level, pos.relative(direction));
    }

    /**
     * A tree is about to grow: remember the matching saplings around it until the grown event
     * consumes them.
     */
    public static void treeGrowing(ServerLevel level, BlockPos pos, BlockState sapling) {
        final List<BlockPos> spots = new ArrayList<>();
        // The 3x3 layer at the sapling's height covers the 2x2 trees that consume neighbouring
        // saplings.
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
            if (level.getBlockState(near).is(sapling.getBlock())) spots.add(near.immutable());
        }
        // Only one capture exists at a time; a second tree growing before the first event
        // overwrites it.
        growing = new Growing(level, pos.immutable(), spots, NaturalGrowth.now());
    }

    /**
     * A tree grew: clear placed marks around it, take the planter from the consumed saplings,
     * and reward that player when online.
     */
    public static void onTreeGrown(ServerLevel level, BlockPos pos, BlockState sapling) {
        final Growing grew = growing;
        // Cleared at once so a capture is used by only one growth event, even when this returns
        // early.
        growing = null;
        if (!active(level.getServer())) return;
        final boolean same = grew != null && grew.level() == level && grew.pos().equals(pos);
        // Without a matching capture only the grown position's own mark is consulted and cleared.
        final List<BlockPos> spots = same ? grew.spots() : List.of(pos);
        UUID planter = Tended.by(level, pos);
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) PlacedBlocks.clear(level, near);
        // Saplings still standing were not part of this tree.
        for (BlockPos spot : spots) {
            if (!spot.equals(pos) && level.getBlockState(spot).is(sapling.getBlock())) continue;
            final UUID by = Tended.by(level, spot);
            // The mark at the tree's own position takes priority; otherwise the first consumed
            // sapling with a planter is credited.
            planter = planter == null ? by : planter;
            Tended.clear(level, spot);
        }
        final ServerPlayer who = planter == null ? null : level.getServer().getPlayerList().getPlayer(planter);
        if (who == null) return;
        // Only a natural growth with a matching capture pays xp; the discovery and the oath and
        // forester feeds run for any planter still online.
        if (same && grew.natural()) award(who, Skill.WOODCUTTING, SkillSources.treeGrownXp());
        Discoveries.tree(who, sapling);
        OathPathFeeds.treeGrown(who, level, pos, sapling);
        Forester.treeGrown(who);
    }

    /**
     * Breeding: farming xp, a discovery, the oath feed, and capstone progress unless the
     * breeding was bell-blessed.
     */
    public static void onBred(ServerPlayer player, Animal parent) {
        award(player, Skill.FARMING, SkillSources.breedingXp());
        Discoveries.bred(player, parent);
        OathPathFeeds.bred(player, player.level(), parent.blockPosition());
        // A bell-blessed breeding still pays xp and feeds the oath but gives no capstone progress.
        if (!Festival.bellBred(parent)) Capstones.add(player, Skill.FARMING, Capstones.BREEDING_UNITS);
    }

    // ---- Hooks (accruing) ----

    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level) || !active(level.getServer())) return;

        // A player's death drains their skills.
        if (entity instanceof ServerPlayer victim) { drain(victim); return; }

        // The credited real player, if any.
        final ServerPlayer hunter = killer(entity) instanceof ServerPlayer found && !(found instanceof FakePlayer) ? found : null;

        if (hunter != null) {
            final int xp = SkillSources.killXp(entity, entity.getExperienceReward(level, hunter));
            // The red moon factor scales the kill xp before rounding; award applies the usual
            // gates and multipliers after that.
            award(hunter, Skill.SLAYING, (int) Math.round(xp * RedMoon.xpFactor(level.getServer())));
        }

        final String kind = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        if (hunter != null) { Telemetry.count(level.getServer(), hunter, "kills", 1); Telemetry.count(level.getServer(), hunter, "kills." + kind, 1); }
        // Hostile deaths with no player credited.
        else if (entity instanceof Enemy) Telemetry.count(level.getServer(), "kills.nokiller", 1);
        Bestiary.onKill(entity, hunter);
    }

    /**
     * Counts counted harvests per skill for telemetry.
     */
    private static void instrumentHarvest(net.minecraft.server.level.ServerPlayer player, BlockState state, Skill skill) {
        final MinecraftServer server = player.level().getServer();
        if (skill == Skill.WOODCUTTING && state.is(BlockTags.LOGS)) Telemetry.count(server, player, "logs", 1);
        else if (skill == Skill.FARMING) Telemetry.count(server, player, "crops", 1);
        else if (skill == Skill.MINING) Telemetry.count(server, player, "harvest.mining", 1);
    }

    // ---- The Drain ----

    /**
     * On death, drains a fraction of each skill's xp; low levels are exempt. Notifies listeners
     * and tells the player when anything was lost. Gate-aware via the caller.
     */
    public static void drain(ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        final SkillState state = SkillState.get(server);
        // The pact factor scales the configured drain.
        double fraction = SkyblockConfig.get().skillDeathDrain * Pacts.drainFactor(server);
        boolean lost = false;
        for (Skill skill : Skill.values()) {
            final long before = state.of(player.getUUID()).xp(skill);
            // The level is read before the xp is changed, so the free-below threshold uses the
            // pre-death level.
            final long after = SkillCurve.drained(before, cap(server, player.getUUID(), skill), fraction,
                level(server, player.getUUID(), skill), SkyblockConfig.get().skillDrainFreeBelowLevel);
            if (after == before) continue;
            state.setXp(player.getUUID(), skill, after);
            lost = true;
            for (Listener listener : LISTENERS) listener.onXp(player, skill, after, (int) (after - before), false);
        }
        if (lost) Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.skill_drain",
            Math.round(fraction * 100)).withStyle(ChatFormatting.GRAY));
    }

}
