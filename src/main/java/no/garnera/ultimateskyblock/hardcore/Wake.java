package no.garnera.ultimateskyblock.hardcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.RewardEffects;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Reviving ghosts at a bed: a living teammate holds the offering, the
 * crew nearby pools levels, and a vigil at the bed brings the ghost back.
 */
public final class Wake {
    /** Base vigil length in ticks, before modifiers. */
    public static final int VIGIL_TICKS = 200;
    private static final double REACH = 8.0;

    /** What a revive costs: the item to hold, how many of it, and the base levels. */
    public record Offering(Item item, int levels, int count) {
        public Offering(Item item, int levels) {
            this(item, levels, 1);
        }

        /** The count may be split across both hands. */
        public static boolean held(int count, int mainHand, int offHand) {
            return mainHand + offHand >= count;
        }
    }

    private record Pending(UUID ghost, ResourceKey<Level> dimension, BlockPos bed, String token) {
    }

    private record Vigil(UUID ghost, ResourceKey<Level> dimension, BlockPos bed, long started, float health) {
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Vigil> VIGILS = new HashMap<>();

    private Wake() {
    }

    /** The offering for a revive rung; the fourth rung and beyond ask a totem. */
    public static Offering offeringFor(int revives) {
        return switch (revives) {
            case 0 -> new Offering(Items.IRON_BLOCK, 10);
            case 1 -> new Offering(Items.GOLD_BLOCK, 20);
            case 2 -> new Offering(Items.EMERALD_BLOCK, 30);
            default -> new Offering(Items.TOTEM_OF_UNDYING, 30);
        };
    }

    /**
     * The ghost's offering, one rung cheaper while a writ helps (never
     * below the first rung).
     */
    public static Offering offeringFor(MinecraftServer server, UUID ghost) {
        // The writ subtracts one rung. writHelps requires a rung above 0, so the result never
        // drops below rung 0.
        return offeringFor(rung(server, ghost) - (writHelps(server, ghost) ? 1 : 0));
    }

    /** Revives used plus any rung shift from modifiers. */
    static int rung(MinecraftServer server, UUID ghost) {
        return TeamState.get(server).revives(ghost)
                + WakeModifiers.rungShift(new WakeModifiers.Context(server, null, ghost));
    }

    /** Levels this reviver must pay for this ghost, after modifiers. */
    static int levelsFor(ServerPlayer reviver, UUID ghost) {
        return WakeModifiers.levels(WakeModifiers.Context.of(reviver, ghost),
                priceFor(reviver.level().getServer(), reviver.getUUID(), ghost).levels());
    }

    /** Self-wakes are priced by SelfWake, every other wake by the ghost's rung. */
    static Offering priceFor(MinecraftServer server, UUID reviver, UUID ghost) {
        return reviver.equals(ghost) ? SelfWake.offeringFor(server, ghost) : offeringFor(server, ghost);
    }

    /** Whether the player holds enough of the offering across both hands. */
    static boolean holds(ServerPlayer player, Offering offering) {
        return Offering.held(offering.count(), count(player.getMainHandItem(), offering.item()),
                count(player.getOffhandItem(), offering.item()));
    }

    private static int count(ItemStack stack, Item item) {
        return stack.is(item) ? stack.getCount() : 0;
    }

    public static int levelsFor(MinecraftServer server, UUID ghost) {
        return WakeModifiers.levels(new WakeModifiers.Context(server, null, ghost), offeringFor(server, ghost).levels());
    }

    /** A writ only helps past the first rung. */
    private static boolean writHelps(MinecraftServer server, UUID ghost) {
        return RewardEffects.writs(server) > 0 && rung(server, ghost) > 0;
    }

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level.isClientSide() || !(player instanceof ServerPlayer reviver) || !Ghosts.active(reviver.level().getServer()))
                return InteractionResult.PASS;
            if (!Ghosts.isLivingTeammate(reviver)) return InteractionResult.PASS;

            Block block = level.getBlockState(hit.getBlockPos()).getBlock();
            if (!(block instanceof AbstractBedBlock bed)) return InteractionResult.PASS;

            TeamState team = TeamState.get(reviver.level().getServer());
            // While the dawn binds, using a bed with an offering is refused.
            if (Dawn.binds(reviver.level().getServer())) {
                boolean essential = isOffering(reviver.getMainHandItem())
                        || isOffering(reviver.getOffhandItem());
                // Nothing to refuse without an offering, or without ghosts
                // and an own offering to lay.
                if (!essential || (team.ghosts().isEmpty() && !holdsOwn(reviver)))
                    return InteractionResult.PASS;
                Dawn.blocked(reviver.level().getServer(), reviver, "bed");
                Overlay.send(reviver, Dawn.line());
                // FAIL is returned only for beds that are destroyed on use, so the refused click
                // does not consume the bed. Other beds pass through to vanilla handling.
                return bed.getBedRule(level, hit.getBlockPos()).destroyOnUse()
                        ? InteractionResult.FAIL : InteractionResult.PASS;
            }
            // Sneaking with one's own offering lays a self-wake.
            if (reviver.isShiftKeyDown() && SelfWake.mayLay(reviver) && holdsOwn(reviver)) {
                // A self-wake cannot be laid at a bed that is destroyed on use.
                if (bed.getBedRule(level, hit.getBlockPos()).destroyOnUse()) {
                    Overlay.send(reviver, Component.translatable("message.ultimateskyblock.wake_self_no_bed"));
                    return InteractionResult.FAIL;
                }
                confirmSelf(reviver, hit.getBlockPos());
                return InteractionResult.SUCCESS;
            }
            if (team.ghosts().isEmpty()) return InteractionResult.PASS;
            if (!isOffering(reviver.getMainHandItem()) && !isOffering(reviver.getOffhandItem())) return InteractionResult.PASS;

            // Pick the ghost this offering pays for; otherwise explain
            // what each ghost needs.
            UUID ghost = ghostFor(reviver);
            if (ghost != null) {
                confirm(reviver, ghost, hit.getBlockPos());
                return InteractionResult.SUCCESS;
            }
            explainNobody(reviver);
            return bed.getBedRule(level, hit.getBlockPos()).destroyOnUse()
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });

        ServerTickEvents.END_SERVER_TICK.register(Wake::tick);
    }

    /** Whether the player holds the offering for their own self-wake. */
    private static boolean holdsOwn(ServerPlayer player) {
        return holds(player, SelfWake.offeringFor(player.level().getServer(), player.getUUID()));
    }

    /** Opens the confirm page for a self-wake at this bed. */
    static void confirmSelf(ServerPlayer player, BlockPos bed) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        Offering offering = SelfWake.offeringFor(server, player.getUUID());
        int health = WakeModifiers.health(WakeModifiers.Context.of(player, player.getUUID()), 4);
        // Hearts left after the wake, with hearts lost capped at 12.
        int hearts = (20 - Math.min(12,
                team.heartsLost(player.getUUID()) + health)) / 2;
        // One-time token the confirm button sends back.
        String token = Long.toHexString(player.getRandom().nextLong());
        // Stored under the player's own id, so a new confirm replaces any earlier pending wake and
        // its token.
        PENDING.put(player.getUUID(), new Pending(player.getUUID(), player.level().dimension(), bed.immutable(), token));
        int levels = levelsFor(player, player.getUUID());
        Component body = Component.translatable("message.ultimateskyblock.wake_self_body",
                SelfWake.offeringName(offering),
                levels,
                hearts,
                pooled(donors(player, bed)) + banked(player, levels));
        if (SelfWake.movesWake(server, player, bed))
            body = body.copy().append(net.minecraft.network.chat.Component.literal("\n\n"))
                    .append(Component.translatable("message.ultimateskyblock.wake_self_moves"));
        PageButton yes = Pages.half(Component.translatable("message.ultimateskyblock.wake_yes"), null, "skyblock wake " + token);
        PageButton no = Pages.half(Component.translatable("message.ultimateskyblock.wake_no"), null, null);
        Pages.confirm(player, "crew_decision", Component.translatable("message.ultimateskyblock.wake_self_title"),
                List.of(new PageBlock.Text(body, 250)), yes, no);
    }

    private static boolean isOffering(ItemStack stack) {
        // Rungs 0 through 3 cover every distinct offering item, because rung 3 and above all map
        // to the totem.
        for (int i = 0; i <= 3; i++) if (stack.is(offeringFor(i).item())) return true;
        return false;
    }

    /** An online ghost who can be revived right now. */
    private static boolean wakeable(@Nullable ServerPlayer ghost) {
        return ghost != null && ghost.isAlive() && ghost.isSpectator();
    }

    /**
     * The first ghost whose offering is held, preferring one who is
     * online; ghosts with a kept wake are skipped.
     */
    static @Nullable UUID ghostFor(ServerPlayer reviver) {
        MinecraftServer server = reviver.level().getServer();
        TeamState team = TeamState.get(server);
        UUID away = null;
        for (String ghost : team.ghosts()) {
            UUID id = UUID.fromString(ghost);
            Item price = offeringFor(server, id).item();
            // Ghosts with a kept wake are skipped, so one ghost is never paid for twice.
            if (team.keptWake(id).isPresent()) continue;
            if (!reviver.getMainHandItem().is(price) && !reviver.getOffhandItem().is(price)) continue;
            // Returns at once for an online, wakeable ghost. Otherwise it remembers the first away
            // ghost as a fallback.
            if (wakeable(server.getPlayerList().getPlayer(id))) return id;
            if (away == null) away = id;
        }
        return away;
    }

    /** Tells the reviver what each ghost needs, or that their wake is already kept. */
    private static void explainNobody(ServerPlayer reviver) {
        MinecraftServer server = reviver.level().getServer();
        TeamState team = TeamState.get(server);
        for (String ghost : team.ghosts()) {
            UUID id = UUID.fromString(ghost);
            if (team.keptWake(id).isPresent()) {
                say(reviver, Component.translatable("message.ultimateskyblock.wake_kept_already",
                        Ghosts.name(server, id)));
                continue;
            }
            Offering offering = offeringFor(server, id);
            say(reviver, Component.translatable("message.ultimateskyblock.wake_needs",
                    Ghosts.name(server, id), offering.item().getDefaultInstance().getHoverName(),
                    levelsFor(reviver, id)));
        }
    }

    private static void say(ServerPlayer reviver, Component line) {
        reviver.sendSystemMessage(line);
    }

    /** The reviver plus living teammates near the bed in the same level. */
    static List<ServerPlayer> donors(ServerPlayer reviver, BlockPos bed) {
        List<ServerPlayer> donors = new ArrayList<>();
        donors.add(reviver);
        for (ServerPlayer player : Ghosts.living(reviver.level().getServer()))
            if (player != reviver && player.level() == reviver.level()
                    && player.blockPosition().closerThan(bed, REACH))
                donors.add(player);
        return donors;
    }

    private static int pooled(List<ServerPlayer> donors) {
        return donors.stream().mapToInt(p -> p.experienceLevel).sum();
    }

    /** Extra sources of levels, counted and paid before the donors. */
    public interface LevelBank {
        /** Levels this bank can provide toward the wake, up to the cap. */
        int levels(ServerPlayer reviver, int cap);

        /** Pays up to the cap and returns the levels paid. */
        int pay(ServerPlayer reviver, int cap);
    }

    private static final List<LevelBank> BANKS = new ArrayList<>();

    public static void levelBank(LevelBank bank) {
        BANKS.add(bank);
    }

    private static int banked(ServerPlayer reviver, int wanted) {
        int levels = 0;
        // Each bank is asked only for what is still wanted. For example, with 30 wanted, a bank
        // giving 20 leaves 10 for the next. The total is at most wanted when banks respect the
        // cap.
        for (LevelBank bank : BANKS) levels += bank.levels(reviver, wanted - levels);
        return levels;
    }

    /** Opens the confirm page for waking a ghost at this bed. */
    static void confirm(ServerPlayer reviver, UUID ghost, BlockPos bed) {
        MinecraftServer server = reviver.level().getServer();
        TeamState team = TeamState.get(server);
        Offering offering = offeringFor(server, ghost);
        int health = WakeModifiers.health(WakeModifiers.Context.of(reviver, ghost), 4);
        // Hearts left after the wake, with hearts lost capped at 12.
        int hearts = (20 - Math.min(12, team.heartsLost(ghost) + health)) / 2;
        String token = Long.toHexString(reviver.getRandom().nextLong());
        // Keyed by the reviver, not the ghost, so each reviver has at most one pending wake at a
        // time.
        PENDING.put(reviver.getUUID(), new Pending(ghost, reviver.level().dimension(), bed.immutable(), token));
        boolean here = wakeable(server.getPlayerList().getPlayer(ghost));
        Component name = Ghosts.name(server, ghost);
        int levels = levelsFor(reviver, ghost);
        Component body = Component.translatable(here ? "message.ultimateskyblock.wake_body" : "message.ultimateskyblock.wake_body_away",
                offering.item().getDefaultInstance().getHoverName(),
                levels, name, hearts,
                pooled(donors(reviver, bed)) + banked(reviver, levels));
        PageButton yes = Pages.half(Component.translatable("message.ultimateskyblock.wake_yes"), null, "skyblock wake " + token);
        PageButton no = Pages.half(Component.translatable("message.ultimateskyblock.wake_no"), null, null);
        Pages.confirm(reviver, "crew_decision", Component.translatable("message.ultimateskyblock.wake_title", name),
                List.of(new PageBlock.Text(body, 250)), yes, no);
    }

    public static int start(ServerPlayer reviver, String token) {
        // The pending entry is removed before validation, so a token is good for one attempt only,
        // even a failing one.
        Pending pending = PENDING.remove(reviver.getUUID());
        // Dimension keys are compared by identity. This relies on ResourceKey instances being
        // interned.
        if (pending == null || !pending.token.equals(token) || reviver.level().dimension() != pending.dimension) {
            Overlay.send(reviver, Component.translatable("message.ultimateskyblock.wake_stale"));
            return 0;
        }
        MinecraftServer server = reviver.level().getServer();
        Optional<Component> problem = problem(reviver, pending.ghost, pending.bed);
        if (problem.isPresent()) {
            Overlay.send(reviver, problem.get());
            return 0;
        }
        // The starting health is recorded so that any damage taken during the vigil can be
        // detected in tick().
        VIGILS.put(reviver.getUUID(), new Vigil(pending.ghost, pending.dimension, pending.bed, reviver.level().getGameTime(), reviver.getHealth()));
        boolean self = pending.ghost.equals(reviver.getUUID());
        server.getPlayerList().broadcastSystemMessage(self
                ? Component.translatable("message.ultimateskyblock.wake_self_begins", reviver.getDisplayName())
                : Component.translatable("message.ultimateskyblock.wake_begins", reviver.getDisplayName(), Ghosts.name(server, pending.ghost)), false);
        return 1;
    }

    /** Why the wake can't go ahead, if anything. */
    private static Optional<Component> problem(ServerPlayer reviver, UUID ghost, BlockPos bed) {
        TeamState team = TeamState.get(reviver.level().getServer());
        boolean self = ghost.equals(reviver.getUUID());
        if (Dawn.binds(reviver.level().getServer())) {
            Dawn.blocked(reviver.level().getServer(), reviver, "vigil");
            return Optional.of(Dawn.line());
        }
        // A self-wake needs the player not to be a ghost; any other wake
        // needs the target to be one.
        boolean screen = self ? !team.isGhost(ghost) : team.isGhost(ghost);
        if (!screen || team.runOver() || team.keptWake(ghost).isPresent())
            return Optional.of(Component.translatable("message.ultimateskyblock.wake_no_ghost"));
        if (self && !SelfWake.mayLay(reviver))
            return Optional.of(Component.translatable("message.ultimateskyblock.wake_stale"));
        Offering offering = priceFor(reviver.level().getServer(), reviver.getUUID(), ghost);
        if (!holds(reviver, offering))
            return Optional.of(Component.translatable("message.ultimateskyblock.wake_no_offering",
                    SelfWake.offeringName(offering)));
        int levels = levelsFor(reviver, ghost);
        // Pool plus banks must cover the price. The reviver's own levels are in the pool, because
        // donors() always includes the reviver.
        if (pooled(donors(reviver, bed)) + banked(reviver, levels) < levels)
            return Optional.of(Component.translatable("message.ultimateskyblock.wake_no_levels", levels));
        // The bed must still be there and within reach, which the tick loop depends on too.
        if (reviver.level().getBlockState(bed).getBlock() instanceof AbstractBedBlock
                && reviver.blockPosition().closerThan(bed, REACH))
            return Optional.empty();
        return Optional.of(Component.translatable("message.ultimateskyblock.wake_no_bed"));
    }

    private static void tick(MinecraftServer server) {
        if (VIGILS.isEmpty()) return;
        // Iterates a copy because entries are removed mid-loop. Removing from VIGILS while walking
        // its live entry set would throw a ConcurrentModificationException.
        for (Map.Entry<UUID, Vigil> entry : List.copyOf(VIGILS.entrySet())) {
            ServerPlayer reviver = server.getPlayerList().getPlayer(entry.getKey());
            Vigil vigil = entry.getValue();
            ServerLevel level = server.getLevel(vigil.dimension);
            // The dawn ends the vigil without calling it broken.
            if (Dawn.binds(server)) {
                VIGILS.remove(entry.getKey());
                // This is called even when the reviver is offline, so Dawn.blocked is passed a
                // null player here.
                Dawn.blocked(server, reviver, "vigil");
                if (reviver != null) Overlay.send(reviver, Dawn.line());
                continue;
            }
            // The vigil breaks if the reviver leaves, moves away, dies or
            // takes damage.
            if (reviver == null || level == null || reviver.level() != level || !reviver.isAlive()
                    || !reviver.blockPosition().closerThan(vigil.bed, REACH)
                    || reviver.getHealth() < vigil.health - 0.01f) {
                VIGILS.remove(entry.getKey());
                server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.wake_broken"), false);
                continue;
            }
            // Ticks since the vigil began, from the vigil level's clock. The bell rings at 0, 60,
            // 120 and so on. Signals go out every 5 ticks. Both checks assume the tick handler
            // sees every tick, since a skipped tick would skip that beat.
            long t = level.getGameTime() - vigil.started;
            if (t % 60 == 0) {
                level.playSound(null, vigil.bed, Sfx.WAKE_BELL, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
            if (t % 5 == 0)
                Signals.emit(level, vigil.bed.above(),
                        Signals.Tier.NOTABLE,
                        Signals.cue("wake.vigil"));
            WakeModifiers.Context context = WakeModifiers.Context.of(reviver, vigil.ghost);
            // The vigil length is the base 200 ticks after modifiers, and it is recomputed on
            // every tick. A modifier change during the vigil moves the finish line.
            if (t >= WakeModifiers.ticks(context, VIGIL_TICKS)) {
                // The vigil is removed before the recheck, so a failed recheck ends it for good
                // and the reviver must confirm again.
                VIGILS.remove(entry.getKey());
                // Check everything again before anything is paid.
                Optional<Component> spent = problem(reviver, vigil.ghost, vigil.bed);
                if (spent.isPresent()) {
                    Overlay.send(reviver, spent.get());
                    continue;
                }
                // The health cost is taken from the context at completion, not at confirm time. It
                // can therefore differ from the hearts shown on the confirm page.
                int total = WakeModifiers.health(context, 4);
                // Payment happens before the revive, self-wake or kept wake. If the ghost is
                // offline at the end, the price is still taken and the wake is kept for later.
                pay(reviver, vigil.ghost, vigil.bed);
                if (vigil.ghost.equals(reviver.getUUID())) {
                    SelfWake.lay(reviver, level, vigil.bed, total);
                } else {
                    ServerPlayer ghost = server.getPlayerList().getPlayer(vigil.ghost);
                    if (wakeable(ghost))
                        revive(ghost, level, vigil.bed, total);
                    else
                        keep(reviver, vigil.ghost, level, vigil.bed, total);
                }
            }
        }
    }

    /** The ghost is not online: keep the wake until they return. */
    private static void keep(ServerPlayer reviver, UUID ghost, ServerLevel level, BlockPos bed, int health) {
        MinecraftServer server = level.getServer();
        TeamState.get(server).keepWake(ghost, new TeamState.KeptWake(level.dimension(), bed.immutable(), health, reviver.getName().getString()));
        Signals.emit(level, bed,
                Signals.Tier.NOTABLE, Signals.cue("wake.kept"));
        server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.wake_kept", reviver.getDisplayName(), Ghosts.name(server, ghost)), false);
    }

    /**
     * Revives a ghost whose wake was kept while they were away. Returns
     * whether the ghost rose.
     */
    public static boolean riseKept(ServerPlayer ghost) {
        MinecraftServer server = ghost.level().getServer();
        TeamState team = TeamState.get(server);
        Optional<TeamState.KeptWake> kept = team.keptWake(ghost.getUUID());
        // Every condition must hold. On false, the kept wake stays stored for a later attempt.
        if (kept.isEmpty() || team.runOver() || !team.isGhost(ghost.getUUID()) || !wakeable(ghost) || Dawn.binds(server))
            return false;
        ServerLevel level = server.getLevel(kept.get().dimension());
        BlockPos bed = kept.get().bed();
        // If the bed is gone, rise at the island, or at the world spawn.
        if (!(level != null && level.getBlockState(bed).getBlock() instanceof AbstractBedBlock)) {
            level = server.overworld();
            BlockPos island = SkyblockState.get(server).island();
            bed = island != null ? island : level.getRespawnData().pos();
        }
        ghost.sendSystemMessage(SelfWake.isSelf(kept.get().keeper())
                ? Component.translatable("message.ultimateskyblock.wake_kept_rise_self")
                : Component.translatable("message.ultimateskyblock.wake_kept_rise", kept.get().keeper()));
        revive(ghost, level, bed, kept.get().health());
        Hints.deed(ghost, "wakes_used");
        SelfWake.rose(server, ghost, kept.get().keeper());
        return true;
    }

    /** Takes the offering, a writ if it helps, then levels from banks and donors. */
    private static void pay(ServerPlayer reviver, UUID ghost, BlockPos bed) {
        Offering offering = priceFor(reviver.level().getServer(), reviver.getUUID(), ghost);
        ServerPlayer woken = reviver.level().getServer().getPlayerList().getPlayer(ghost);
        // Telemetry records the rung actually charged, 1 to 4.
        int telemetryRung = java.lang.Math.max(0, java.lang.Math.min(3,
                rung(reviver.level().getServer(), ghost)
                        - (writHelps(reviver.level().getServer(), ghost) ? 1 : 0))) + 1;
        Telemetry.note(reviver.level().getServer(), "wake",
                (woken != null ? woken.getGameProfile().name() : "ghost") + ":" + telemetryRung, reviver);
        Escalation.noted(reviver.level().getServer(), reviver, ghost);
        // Levels owed are read before the writ is used. That keeps the price matching what
        // problem() just checked, because using a writ can change writHelps and so the rung.
        int owed = levelsFor(reviver, ghost);
        if (writHelps(reviver.level().getServer(), ghost))
            RewardEffects.useWrit(reviver.level().getServer());
        int toTake = offering.count();
        // Takes from the main hand first, then the off hand, until the count is met. For example,
        // a count of 3 with 2 in the main hand and 5 in the off hand leaves 0 and 4.
        for (InteractionHand hand : new InteractionHand[]{ InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND }) {
            ItemStack held = reviver.getItemInHand(hand);
            if (toTake > 0 && held.is(offering.item())) {
                int take = Math.min(toTake, held.getCount());
                held.shrink(take);
                toTake -= take;
            }
        }
        // Banked levels are paid first, then the donors in order.
        for (LevelBank bank : BANKS) owed -= bank.pay(reviver, owed);
        // Donors are paid in donors() order, reviver first, and each gives at most its own levels.
        // Donors are recomputed here, so players who arrived or left during the vigil count as
        // they stand now.
        for (ServerPlayer donor : donors(reviver, bed)) {
            int take = Math.min(owed, donor.experienceLevel);
            donor.giveExperienceLevels(-take);
            owed -= take;
            if (owed <= 0) break;
        }
    }

    /** Revives with the modifiers' health cost. */
    public static void revive(ServerPlayer ghost, ServerLevel level, BlockPos bed) {
        revive(ghost, level, bed, WakeModifiers.health(
                new WakeModifiers.Context(level.getServer(), null, ghost.getUUID()), 4));
    }

    /**
     * Brings the ghost back in survival at the bed, adding the health
     * cost to the hearts lost (capped at 12).
     */
    public static void revive(ServerPlayer ghost, ServerLevel level, BlockPos bed, int health) {
        MinecraftServer server = level.getServer();
        TeamState team = TeamState.get(server);
        team.setGhost(ghost.getUUID(), false);
        team.addRevive(ghost.getUUID());
        // Hearts lost never exceed 12. Past the cap, further revives cost no more hearts.
        team.setHeartsLost(ghost.getUUID(),
                Math.min(12, team.heartsLost(ghost.getUUID()) + health));
        RewardEffects.afterHeartsLost(server, ghost.getUUID());
        BlockState state = level.getBlockState(bed);
        Vec3 stand = state.getBlock() instanceof AbstractBedBlock && state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? AbstractBedBlock.findStandUpPosition(EntityTypes.PLAYER, level, bed,
                        state.getValue(HorizontalDirectionalBlock.FACING), ghost.getYRot()).orElse(Vec3.atBottomCenterOf(bed.above()))
                : Vec3.atBottomCenterOf(bed.above());
        // The camera is reset to the player's own view before leaving spectator mode, in case the
        // ghost was spectating through another entity.
        ghost.setCamera(ghost);
        ghost.teleportTo(level, stand.x, stand.y, stand.z, Set.of(), ghost.getYRot(), ghost.getXRot(), true);
        ghost.setGameMode(GameType.SURVIVAL);
        // Max health must be set before health is filled up.
        Hearts.apply(ghost);
        ghost.setHealth(ghost.getMaxHealth());
        ghost.getFoodData().setFoodLevel(20);
        ghost.getFoodData().setSaturation(5.0f);
        ghost.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200));
        ghost.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
        // A straw bed is used up by the wake.
        if (state.is(Blocks.STRAW_BED)) level.destroyBlock(bed, false);
        level.playSound(null, bed, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 1.2f);
        SkyTriggers.REVIVED.trigger(ghost);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.wake_done",
                ghost.getDisplayName(), (int) (ghost.getMaxHealth() / 2.0f)), false);
    }

    static void clear() {
        PENDING.clear();
        VIGILS.clear();
    }

    /** The token of this player's pending wake, if any. */
    public static @Nullable String pendingToken(ServerPlayer reviver) {
        Pending pending = PENDING.get(reviver.getUUID());
        return pending == null ? null : pending.token;
    }

    /** Whether this player is holding a vigil. */
    public static boolean inVigil(ServerPlayer reviver) {
        return VIGILS.containsKey(reviver.getUUID());
    }

    /** Whether any vigil's bed is within the radius of this player. */
    public static boolean nearVigil(ServerPlayer player, double radius) {
        for (Vigil vigil : VIGILS.values())
            if (vigil.dimension.equals(player.level().dimension()) && vigil.bed.closerToCenterThan(player.position(), radius))
                return true;
        return false;
    }
}
