package no.garnera.ultimateskyblock.skill.perks;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;

import org.jspecify.annotations.Nullable;

/**
 * The building perks: Bridgewright, Roadbuilder, the Skyward Hand, and Mason's Reach.
 */
public final class MiningBuild {
    private MiningBuild() {}

    /**
     * Light blue used to mark the blocks of a Mason's preview.
     */
    private static final int PREVIEW_COLOUR = 0x9CE0FF;

    /**
     * How close, in ticks, two clicks have to be to be the same hold.
     */
    private static final int HOLD_GAP = 6;

    /**
     * When your hold of a bridge began, and when you last pressed.
     */
    private record Hold(long start, long last) {}

    /**
     * A plan waiting on its preview.
     */
    private record Mason(ResourceKey<Level> dimension, List<BlockPos> bases, Direction face, net.minecraft.world.item.Item item, long at) {}

    /** The bases a Mason's plan would build on, and the face it builds toward. */
    private record Plan(List<BlockPos> bases, Direction face) {}

    /**
     * A layer the honed Mason set down, kept a while so a sneak-click can take it back out.
     */
    private record Layer(ResourceKey<Level> dimension, List<BlockPos> blocks, net.minecraft.world.item.Item item, long until) {}

    /**
     * How much bridging one right-click owes you, when it owes you any.
     */
    record Bridging(int perClick, boolean freeRails, boolean wide) {
        static final Bridging NONE = new Bridging(0, false, false);
    }

    private static final java.util.Map<UUID, Hold> HOLDS = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Mason> MASONS = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Layer> LAYERS = new java.util.HashMap<>();

    /** The client-side check for steady hands, set by the client. */
    private static java.util.function.Predicate<Player> clientSteady =
            p -> false;

    /**
     * When each player's masons last told the telemetry about the work.
     */
    private static final java.util.Map<UUID, Long> MASON_NOTED = new java.util.HashMap<>();

    /** True while the server is laying blocks of its own, so the place events stand aside. */
    private static boolean placing;

    /**
     * Hooks Skyward Hand into item use, Mason's Reach into the perk key (offered only while a
     * preview waits or a plan would find bases), and the layer undo into block breaking before it
     * happens.
     */
    static void register() {
        UseItemCallback.EVENT.register(MiningBuild::skyward);
        PerkKey.verb((p, held) -> Perk.MASONS_REACH.has(p)
                        && (MASONS.containsKey(p.getUUID()) || masonPlan(p, held) != null),
                MiningBuild::masonsReach);
        PlayerBlockBreakEvents.BEFORE.register(MiningBuild::undo);
    }

    /**
     * Drops every per-player record at once; the maps are static, so they outlive any one server
     * unless cleared here.
     */
    static void clear() {
        HOLDS.clear();
        MASONS.clear();
        LAYERS.clear();
        MASON_NOTED.clear();
    }

    /**
     * Removes one player's hold, waiting plan, undoable layer and telemetry mark together, so
     * nothing of theirs fires after they are gone.
     */
    static void forget(UUID player) {
        HOLDS.remove(player);
        MASONS.remove(player);
        LAYERS.remove(player);
        MASON_NOTED.remove(player);
    }

    /**
     * Whether a block has a full collision shape and no block entity.
     */
    public static boolean fullBlock(Block block) {
        // Block entities are excluded outright; the shape test uses an empty getter at the origin,
        // so it reads only the default state's own shape, not anything around it.
        return !(block instanceof net.minecraft.world.level.block.EntityBlock)
                && block.defaultBlockState().isCollisionShapeFullBlock(
                        net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        net.minecraft.core.BlockPos.ZERO);
    }

    public static boolean fullBlock(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                && fullBlock(bi.getBlock());
    }

    /** Whether the column under this point is open to the world bottom. */
    public static boolean voidColumn(net.minecraft.world.level.Level level,
                                      net.minecraft.core.BlockPos at) {
        // The surface heightmap at or below the world bottom means no block at all stands anywhere
        // in the column, above or below the point.
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                at.getX(), at.getZ()) <= level.getMinY();
    }

    /** Whether every block under this one, down to the world bottom, is air. */
    public static boolean voidBelow(net.minecraft.world.level.Level level,
                                     net.minecraft.core.BlockPos at) {
        // Walks down block by block from just under the point; one non-air block anywhere below
        // ends the bridge there. Cost grows with the height above the world bottom.
        net.minecraft.core.BlockPos.MutableBlockPos m = at.mutable();
        for (int y = at.getY() - 1; y >= level.getMinY(); y--) {
            if (!level.getBlockState(m.setY(y)).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places a block through its item, as if the player had used it.
     */
    static boolean place(ServerPlayer player, InteractionHand hand, ItemStack stack,
                          BlockPos pos, Direction face) {
        // Refuses non-block items, empty stacks and positions the player may not build at, before
        // anything is touched.
        if (!(stack.getItem() instanceof BlockItem bi) || stack.isEmpty()
                || !player.level().mayInteract(player, pos)
                || !player.mayUseItemAt(pos, face, stack)) {
            return false;
        }
        BlockPlaceContext ctx = new BlockPlaceContext(player, hand, stack,
                new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(pos), face, pos, false));
        // The previous value is restored rather than set to false, so a placement nested inside
        // another keeps the flag up until the outermost one ends.
        boolean was = placing;
        placing = true;
        try {
            // Returns true only if the item's own placement consumed the action; a refused
            // placement leaves the world and stack as they were.
            return bi.place(ctx).consumesAction();
        } finally {
            placing = was;
        }
    }

    /**
     * Plays the place sound of a block we just set down to the player who set it.
     */
    static void hear(ServerPlayer player, BlockPos pos) {
        net.minecraft.world.level.block.SoundType sound =
                player.level().getBlockState(pos).getSoundType();
        // Sent to this one player only, since the server-side placement plays no sound for them.
        // Volume and pitch follow the block's place sound: volume 1.0 gives 1.0, pitch 1.0 gives
        // 0.8.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound.getPlaceSound()),
                SoundSource.BLOCKS,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F,
                player.getRandom().nextLong()));
    }

    /**
     * The stack you carry this block in: main hand first, then off hand, else from the pack.
     */
    static @Nullable ItemStack pack(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Hands come first so the stack the player is holding is used up before any other in the
        // pack.
        if (player.getMainHandItem().is(item)) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().is(item)) {
            return player.getOffhandItem();
        }
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) {
                return stack;
            }
        }
        return null;
    }

    /**
     * How many of this block you carry between your hands and your pack.
     */
    static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Creative-style players count as carrying an endless supply, so the Mason's cap falls to
        // its reach alone.
        if (player.hasInfiniteMaterials()) {
            return Integer.MAX_VALUE;
        }
        // The main hand is not added separately; it is taken to lie among the non-equipment slots,
        // and the off hand is not.
        int n = player.getOffhandItem().is(item) ? player.getOffhandItem().getCount() : 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /**
     * A block went down, by a hand or by us.
     */
    public static void placed(BlockPlaceContext ctx, net.minecraft.world.item.Item item) {
        // Only real server players in a server level count; fake players never trigger perks from
        // here.
        if (!(ctx.getPlayer() instanceof ServerPlayer player) || player instanceof FakePlayer
                || !(ctx.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // These two hear of every placement, the server's own included.
        MiningDig.placed(level, ctx.getClickedPos());
        Bellows.placed(level, ctx.getClickedPos(), player);
        // Blocks the server sets itself stop here, so they never start a bridge or credit a long
        // arm in turn.
        if (placing) {
            return;
        }
        LongArm.placed(player, ctx.getClickedPos());
        StoneCache.placed(player, ctx.getHand(), ctx.getItemInHand(), item);
        bridge(player, level, ctx, item);
    }

    /**
     * Sets the check that steady uses for players on the client side.
     */
    public static void clientSide(java.util.function.Predicate<Player> steady) {
        clientSteady = steady;
    }

    /**
     * How far the Skyward Hand reaches, with its own range once honed.
     */
    static int skywardRange(ServerPlayer player) {
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        boolean honed = no.garnera.ultimateskyblock.skill.SkillState.get(player.level().getServer())
                .of(player.getUUID()).honed().contains(Perk.SKYWARD_HAND.id());
        return honed ? cfg.skywardHonedRange : cfg.skywardRange;
    }

    /**
     * Steady hands: whether the player has the Skyward Hand, asked of the client check on the
     * client side.
     */
    public static boolean steady(Player player) {
        // On the server this is the perk itself. On the client it asks the check the client
        // installed, which answers false until one is set.
        if (player instanceof ServerPlayer sp) {
            return !(sp instanceof FakePlayer) && Perk.SKYWARD_HAND.has(sp);
        }
        return player.level().isClientSide() && clientSteady.test(player);
    }

    /**
     * Where the Skyward Hand would set a block for this player, if anywhere.
     *
     * <p>Only when nothing is within normal reach, at the given range along the look, in a
     * replaceable cell that is over a non-empty column or next to something solid.</p>
     */
    public static @Nullable BlockPos skywardTarget(Level level, Player player, int range) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 look = player.getViewVector(1.0F);
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                eye, eye.add(look.scale(player.blockInteractionRange())),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // Any block within normal reach means ordinary placement applies. A range of zero or less
        // never targets anything.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS || range <= 0) {
            return null;
        }
        // The cell is the one containing the point exactly range blocks along the look, not the
        // first free cell on the way.
        BlockPos cell = BlockPos.containing(eye.add(look.scale(range)));
        if (!level.getBlockState(cell).canBeReplaced()) {
            return null;
        }
        // Over the void, the cell needs something solid right next to it.
        return !voidColumn(level, cell) || anchored(level, cell) ? cell : null;
    }

    /**
     * Whether anything solid touches the cell, diagonals counted.
     */
    private static boolean anchored(Level level, BlockPos cell) {
        // Checks all 26 neighbours of the 3x3x3 cube around the cell; any that is not replaceable
        // counts as an anchor.
        for (BlockPos near : BlockPos.betweenClosed(cell.offset(-1, -1, -1), cell.offset(1, 1, 1))) {
            if (!near.equals(cell) && !level.getBlockState(near).canBeReplaced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Skyward Hand: a full block held and used places itself against the air the eye is
     * pointed at.
     */
    private static InteractionResult skyward(Player who, Level world, InteractionHand hand) {
        // Only the main hand is handled, so the off hand's own use still runs normally.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || player instanceof FakePlayer || hand != InteractionHand.MAIN_HAND
                || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        // The player must stand on the ground, so the hand cannot stack blocks while falling or
        // flying.
        if (!fullBlock(stack) || !player.onGround() || !Perk.SKYWARD_HAND.has(player)) {
            return InteractionResult.PASS;
        }
        int range = skywardRange(player);
        BlockPos target = skywardTarget(level, player, range);
        net.minecraft.world.item.Item item = stack.getItem();
        // Placed against the face opposite the direction the player looks.
        if (target != null && place(player, hand, stack, target,
                Direction.getApproximateNearest(player.getLookAngle()).getOpposite())) {
            Deeds.add(player, Perk.SKYWARD_HAND, 0, 1);
            // Reads the hand again after placing, so the stock tracker sees the stack as it is
            // after it was used.
            StoneCache.placed(player, hand, player.getItemInHand(hand), item);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Bridgewright, and Roadbuilder: a full block set down over the void can span further,
     * and how much depends on the player's perks and who is near.
     */
    private static void bridge(ServerPlayer player, ServerLevel level,
                                BlockPlaceContext ctx, net.minecraft.world.item.Item item) {
        Direction out = ctx.getClickedFace();
        BlockPos pos = ctx.getClickedPos();
        // A bridge starts only from a side face, with a full block that really landed at the
        // clicked spot and nothing under it to the world bottom.
        if (!out.getAxis().isHorizontal() || !(item instanceof net.minecraft.world.item.BlockItem bi)
                || !fullBlock(bi.getBlock()) || !level.getBlockState(pos).is(bi.getBlock())
                || !voidBelow(level, pos)) {
            return;
        }
        Bridging how = bridging(player);
        // A span under two blocks per click adds nothing to the block the player set by hand.
        if (how.perClick() < 2) {
            return;
        }
        long now = level.getGameTime();
        Hold hold = HOLDS.get(player.getUUID());
        // Clicks no more than HOLD_GAP (6) ticks apart keep the first click's start. For example,
        // clicks at ticks 100, 105 and 111 form one hold that began at 100.
        long start = hold != null && now - hold.last() <= HOLD_GAP ? hold.start() : now;
        HOLDS.put(player.getUUID(), new Hold(start, now));
        // The span extends only after the hold has lasted the configured ticks; until then a click
        // lays just its own block.
        boolean held = now - start >= no.garnera.ultimateskyblock.SkyblockConfig.get().bridgeHoldTicks;
        laid(player, level, pos, out, item, how, held);
        if (!held) {
            return;
        }
        // Once held, the span runs on outward a block at a time.
        BlockPos at = pos;
        // Begins at 1 because the player's own block is the first of the click. With perClick 4,
        // up to three more are laid.
        for (int n = 1; n < how.perClick(); n++) {
            BlockPos next = at.relative(out);
            ItemStack from = pack(player, item);
            // Stops at the first cell that is blocked, has ground below, or cannot be paid for.
            if (from == null || !level.getBlockState(next).canBeReplaced() || !voidBelow(level, next)) {
                break;
            }
            // Matched by identity: only the exact off-hand stack goes through the off hand, and
            // any pack stack is passed with the main hand.
            InteractionHand hand = from == player.getOffhandItem()
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            if (!place(player, hand, from, next, out)) {
                break;
            }
            hear(player, next);
            StoneCache.placed(player, hand, player.getItemInHand(hand), item);
            laid(player, level, next, out, item, how, true);
            at = next;
        }
    }

    /**
     * How much a click bridges for this player, from their perks and any Roadbuilder near.
     */
    static Bridging bridging(ServerPlayer player) {
        // A Bridgewright who switched the perk off gets nothing at all, not even Roadbuilder help.
        if (Perk.BRIDGEWRIGHT.has(player) && !no.garnera.ultimateskyblock.skill.PerkToggles.on(player, Perk.BRIDGEWRIGHT)) {
            return Bridging.NONE;
        }
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        boolean bridgewright = Perk.BRIDGEWRIGHT.has(player);
        int perClick = bridgewright
                ? (cfg.perksEnabled ? cfg.bridgewrightBlocks : 2) : 0;
        boolean free = false;
        // The road by yourself: longer, and free rails.
        if (Perk.ROADBUILDER.has(player) && StoneCache.alone(player.level().getServer(), player)) {
            // Each source only ever raises the span; the largest of them wins.
            perClick = Math.max(perClick, cfg.roadbuilderSolo);
            free = true;
        }
        // The road behind a nearby Roadbuilder, with free rails once that builder is honed.
        ServerPlayer builder = roadbuilder(player);
        if (builder != null) {
            perClick = Math.max(perClick, cfg.roadbuilderCrew);
            // Free rails build up across sources and are never taken away once granted.
            free |= no.garnera.ultimateskyblock.skill.Honed.has(builder, Perk.ROADBUILDER);
        }
        return new Bridging(perClick, free,
                bridgewright && no.garnera.ultimateskyblock.skill.Honed.has(player, Perk.BRIDGEWRIGHT));
    }

    /**
     * The closest Roadbuilder standing close enough to widen this player's road, if any.
     */
    private static @Nullable ServerPlayer roadbuilder(ServerPlayer player) {
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            // Only living, visible Roadbuilders in the same level count, never the player
            // themself.
            if (other == player || other.level() != player.level()
                    || other instanceof FakePlayer || !other.isAlive() || other.isSpectator()
                    || !Perk.ROADBUILDER.has(other)) {
                continue;
            }
            double range = no.garnera.ultimateskyblock.skill.Honed.has(other, Perk.ROADBUILDER)
                    ? cfg.roadbuilderHonedRange : cfg.roadbuilderRange;
            double d = other.distanceToSqr(player);
            // Compared squared to avoid square roots. A range of 8 accepts distances up to 64
            // squared.
            if (d <= range * range && d < bestD) {
                bestD = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Credits a laid deck block, widens the deck when the span is wide and held, and sets
     * rails from the off hand on both sides. Each side stops where a block is missing or
     * cannot be placed.
     *
     * @param held whether the click is part of a held bridge
     */
    private static void laid(ServerPlayer player, ServerLevel level, BlockPos deck, Direction out,
                              net.minecraft.world.item.Item item, Bridging how, boolean held) {
        Deeds.add(player, Perk.BRIDGEWRIGHT, 0, 1);
        Telemetry.count(level.getServer(), player, "bridge.blocks", 1L);
        // Blocks added on each side of the deck. A width of 5 gives 2, a width of 4 gives 1, and
        // width 1 or below gives none.
        int half = (how.wide() && held) ? Math.max(0, (no.garnera.ultimateskyblock.SkyblockConfig.get()
                .wideSpanWidth - 1) / 2) : 0;
        for (Direction side : new Direction[]{out.getClockWise(), out.getCounterClockWise()}) {
            for (int w = 1; w <= half; w++) {
                BlockPos at = deck.relative(side, w);
                ItemStack from = pack(player, item);
                if (from == null || !level.getBlockState(at).canBeReplaced()
                        || !voidBelow(level, at)) {
                    break;
                }
                InteractionHand hand = from == player.getOffhandItem()
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                if (!place(player, hand, from, at, out)) {
                    break;
                }
                hear(player, at);
                Telemetry.count(level.getServer(), player, "bridge.blocks", 1L);
                StoneCache.placed(player, hand, player.getItemInHand(hand), item);
            }
        }
        ItemStack rail = player.getOffhandItem();
        if (rail.getItem() instanceof net.minecraft.world.item.BlockItem rb
                && (rb.getBlock() instanceof net.minecraft.world.level.block.WallBlock
                || rb.getBlock() instanceof net.minecraft.world.level.block.FenceBlock
                || rb.getBlock() instanceof net.minecraft.world.level.block.SlabBlock)) {
            for (Direction side : new Direction[]{out.getClockWise(), out.getCounterClockWise()}) {
                // Rails sit one block up, just beyond the widened deck's edge.
                BlockPos at = deck.relative(side, half + 1).above();
                if (!rail.isEmpty() && level.getBlockState(at).canBeReplaced()
                        && place(player, InteractionHand.OFF_HAND,
                        how.freeRails() ? rail.copy() : rail, at, Direction.UP)) {
                    hear(player, at);
                    Telemetry.count(level.getServer(), player, "bridge.blocks", 1L);
                }
            }
        }

        // A bridge reaching into a structure counts toward the second Bridgewright deed.
        for (BlockPos at : new BlockPos[]{deck.relative(out), deck.relative(out).below(), deck.below()}) {
            // Checks ahead, ahead-and-down, and straight down; the first hit grants the deed and
            // ends the method.
            boolean within = level.structureManager().getStructureWithPieceAt(at, s -> true).isValid();
            if (within) {
                Deeds.atLeast(player, Perk.BRIDGEWRIGHT, 1, 1);
                return;
            }
        }
    }

    // --- Mason's Reach ---

    /** The block the player is looking at, if it is anything at all. */
    private static @Nullable BlockHitResult look(ServerPlayer player) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 reach = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        net.minecraft.world.phys.BlockHitResult hit = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, reach, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit : null;
    }

    /**
     * What a Mason's plan would set down where you look, or null when there is nothing to do.
     */
    private static @Nullable Plan masonPlan(ServerPlayer player, ItemStack held) {
        if (!(held.getItem() instanceof net.minecraft.world.item.BlockItem bi) || !fullBlock(bi.getBlock())) {
            return null;
        }
        BlockHitResult hit = look(player);
        if (hit == null) {
            return null;
        }
        ServerLevel level = player.level();
        net.minecraft.world.level.block.Block kind = bi.getBlock();
        Direction face = hit.getDirection();
        no.garnera.ultimateskyblock.SkyblockConfig cfg =
                no.garnera.ultimateskyblock.SkyblockConfig.get();
        // Capped by the carried block count too, so the plan never promises more than the player
        // can pay for.
        int max = Math.min(no.garnera.ultimateskyblock.skill.Honed.has(player, Perk.MASONS_REACH)
                ? cfg.masonHonedReach
                : cfg.masonReach,
                count(player, held.getItem()));
        java.util.List<BlockPos> bases = new java.util.ArrayList<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        java.util.Deque<BlockPos> queue = new java.util.ArrayDeque<>();
        queue.add(hit.getBlockPos());
        seen.add(hit.getBlockPos());
        // A flood fill across the plane of the clicked face. Only cells of the same block with
        // room in front spread further, and the base count never exceeds the cap.
        while (!queue.isEmpty() && bases.size() < max) {
            BlockPos at = queue.poll();
            if (level.getBlockState(at).is(kind)
                    && level.getBlockState(at.relative(face)).canBeReplaced()) {
                bases.add(at);
                for (Direction around : Direction.values()) {
                    BlockPos next = at.relative(around);
                    // Neighbours along the face's own axis are skipped, keeping the fill on one
                    // layer. The seen set queues each cell at most once.
                    if (around.getAxis() != face.getAxis() && seen.add(next)) {
                        queue.add(next);
                    }
                }
            }
        }
        return bases.isEmpty() ? null : new Plan(bases, face);
    }

    /**
     * Pressing the key either cancels a waiting preview or draws a new one; it never lays blocks
     * directly.
     */
    private static boolean masonsReach(ServerPlayer player, ItemStack held) {
        // Pressing again while a preview waits cancels it.
        if (MASONS.remove(player.getUUID()) != null) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component
                            .translatable("message.ultimateskyblock.mason_cancelled")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
            return true;
        }
        Plan plan = masonPlan(player, held);
        if (plan == null) {
            return false;
        }
        no.garnera.ultimateskyblock.SkyblockConfig cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        java.util.List<BlockPos> cells = plan.bases().stream()
                .map(base -> base.relative(plan.face())).toList();
        no.garnera.ultimateskyblock.network.Glow.blocks(
                java.util.List.of(player), cells, PREVIEW_COLOUR, cfg.masonPreviewTicks + 4);
        MASONS.put(player.getUUID(), new Mason(player.level().dimension(),
                plan.bases(), plan.face(), held.getItem(),
                player.level().getGameTime() + cfg.masonPreviewTicks));
        no.garnera.ultimateskyblock.ui.Overlay.send(player,
                net.minecraft.network.chat.Component
                        .translatable("message.ultimateskyblock.mason_preview",
                                cells.size(), held.getHoverName(),
                                net.minecraft.network.chat.Component.keybind("key.ultimateskyblock.perk"))
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                SoundSource.PLAYERS, 0.5F, 1.2F);
        return true;
    }

    /**
     * Lays the Mason plans whose preview has run out, for players still in the plan's dimension.
     */
    static void tick(MinecraftServer server) {
        if (MASONS.isEmpty()) {
            return;
        }
        // Overworld time is used as the clock, the same base the plans' due times are set against.
        long now = server.overworld().getGameTime();
        var it = MASONS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.getValue().at() > now) {
                continue;
            }
            // A plan is spent once due, even if the player is gone or has changed dimension, so it
            // never fires late.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.isAlive()
                    || !player.level().dimension().equals(entry.getValue().dimension())
                    || !Perk.MASONS_REACH.has(player)) {
                continue;
            }
            lay(player, entry.getValue());
        }
    }

    private static void lay(ServerPlayer player, Mason mason) {
        ServerLevel level = player.level();
        // A non-block item gives a null kind, and no base will then match it.
        net.minecraft.world.level.block.Block kind = mason.item() instanceof net.minecraft.world.item.BlockItem bi
                ? bi.getBlock() : null;
        ItemStack hand = player.getMainHandItem();
        // Checked before laying, so it is known whether the hand ran dry because of this layer.
        boolean fromHand = hand.is(mason.item());
        int laid = 0;
        BlockPos c = null;
        java.util.List<BlockPos> layer = new java.util.ArrayList<>();
        for (BlockPos base : mason.bases()) {
            BlockPos target = base.relative(mason.face());
            ItemStack from = pack(player, mason.item());
            if (from == null) {
                // Out of blocks: the layer stops here.
                break;
            }
            // Only on bases still of the planned kind, with room in front of them.
            if (!level.getBlockState(base).is(kind) || !level.getBlockState(target).canBeReplaced()) {
                continue;
            }
            if (!place(player, from == player.getOffhandItem()
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                    from, target, mason.face())) {
                continue;
            }
            laid++;
            c = target;
            layer.add(target.immutable());
        }
        if (laid == 0) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component
                            .translatable("message.ultimateskyblock.mason_blocked")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Only honed masons keep the layer to undo, and it replaces any earlier one.
        if (no.garnera.ultimateskyblock.skill.Honed.has(player, Perk.MASONS_REACH)) {
            LAYERS.put(player.getUUID(), new Layer(level.dimension(), layer, mason.item(),
                    level.getGameTime() + no.garnera.ultimateskyblock.SkyblockConfig.get().masonUndoTicks));
        }
        hear(player, c);
        noteMason(player, level.getGameTime(), laid);
        Deeds.add(player, Perk.MASONS_REACH, 0, laid);
        Deeds.kind(player, Perk.MASONS_REACH, 1, BuiltInRegistries.ITEM.getKey(mason.item()).toString());
        StoneCache.used(player, mason.item(), laid);
        if (fromHand && hand.isEmpty()) {
            StoneCache.ranOut(player, InteractionHand.MAIN_HAND, mason.item());
        }
    }

    /**
     * Notes that masons were at work this run, and how many blocks the layer set.
     */
    private static void noteMason(ServerPlayer player, long now, int laid) {
        Long last = MASON_NOTED.get(player.getUUID());
        if (!MasonReach.noteDue(last, now)) {
            return;
        }
        MASON_NOTED.put(player.getUUID(), now);
        Telemetry.note(player.level().getServer(), "leads_mason", String.valueOf(laid), player);
    }

    /**
     * Sneak-breaking a layer you just raised takes the whole layer back.
     */
    private static boolean undo(Level world, Player who, BlockPos pos,
                                 net.minecraft.world.level.block.state.BlockState state,
                                 net.minecraft.world.level.block.entity.@Nullable BlockEntity be) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || !player.isShiftKeyDown()) {
            // Returning true lets the break go ahead as normal.
            return true;
        }
        Layer layer = LAYERS.get(player.getUUID());
        if (layer == null || !layer.dimension().equals(level.dimension())
                || !layer.blocks().contains(pos)) {
            return true;
        }
        // The record is spent on the first sneak-break inside it, even if the time has run out.
        LAYERS.remove(player.getUUID());
        if (level.getGameTime() <= layer.until() && Honed.has(player, Perk.MASONS_REACH)
                && layer.item() instanceof net.minecraft.world.item.BlockItem bi) {
            // Every block of the layer still in place is lifted and given back.
            int lifted = 0;
            for (BlockPos at : layer.blocks()) {
                if (level.getBlockState(at).is(bi.getBlock())) {
                    // Flag 3 updates neighbours and sends the change to clients. Only blocks still
                    // of the laid kind are lifted.
                    level.setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    no.garnera.ultimateskyblock.skill.PlacedBlocks.clear(level, at);
                    lifted++;
                }
            }
            if (lifted == 0) {
                return true;
            }
            if (!player.hasInfiniteMaterials()) {
                ItemStack back = new ItemStack(bi, lifted);
                // Whatever the inventory cannot hold is dropped at the player.
                if (!player.getInventory().add(back) && !back.isEmpty()) {
                    player.drop(back, false, net.minecraft.util.Prediction.SERVER_ONLY);
                }
            }
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component
                            .translatable("message.ultimateskyblock.mason_undone", lifted)
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 0.8F);
            // False cancels the break of the block that was clicked, since it has already been
            // lifted with the rest.
            return false;
        }
        return true;
    }

    /** Whether the last layer is still open to a sneak-click. */
    public static boolean undoable(ServerPlayer player) {
        Layer layer = LAYERS.get(player.getUUID());
        return layer != null && player.level().getGameTime() <= layer.until();
    }

    /** Whether a Mason's plan is drawn and waiting. */
    public static boolean masonWaiting(ServerPlayer player) {
        return MASONS.containsKey(player.getUUID());
    }
}
