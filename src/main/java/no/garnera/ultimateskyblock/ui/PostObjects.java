package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.bestiary.HuntBoardBlock;
import no.garnera.ultimateskyblock.bestiary.HuntBoardState;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.festival.FestivalCalendar;
import no.garnera.ultimateskyblock.place.RoomCheck;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.FieldText;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.CharterHanging;
import no.garnera.ultimateskyblock.trader.CharterHookBlock;
import no.garnera.ultimateskyblock.trader.Charters;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.HitchingPost;
import no.garnera.ultimateskyblock.trader.HitchingPostBlock;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.trader.VisitorsState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Objects that appear around the trader's hitching post: Mira's hunt board, the charter offer on a hook,
 *  the summons flag on the post and the festival-eve marker. Each first appearance is recorded once in
 *  OnboardingFacts and noted in telemetry. */
public final class PostObjects {

    private PostObjects() {}

    // --- the hunt board: placed at the post ------------------------------------------------
    public static final String HUNT_BOARD = "hunt_board";
    static final String LINE = "persona.ultimateskyblock.mira.board";   // Mira's line when the board arrives
    /** Delivery key used when the board is sent as a parcel instead of being placed. */
    public static final String PARCEL = "hunt_board_mira";
    static final int NEAR = 32;                         // radius within which an existing board counts as at the post
    static final int REACH = 3;                         // search range around the dock on every axis
    /** At most this many candidate cells are room-checked before the parcel path takes over. */
    private static final int MAX_CHECKED = 24;
    /** Time budget handed to the work queue for one placement attempt. */
    static final int JOB_MICROS = 4000;
    private static final RoomCheck.Spec ANY_ROOM = RoomCheck.Spec.of(1, 500, false, false, 0, List.of());

    public static final String CHARTER_OFFER = "charter_offer";
    public static final String SUMMONS_FLAG = "summons_flag";
    public static final String FESTIVAL_EVE = "festival_eve";
    public static final int EVE_RADIUS = 48;

    /** Called when a trader docks; when Mira arrives and the board is still wanted, schedules its placement. */
    public static void onDock(ServerLevel level, String trader) {
        MinecraftServer server = level.getServer();
        // Only Mira brings the board, and boardNeeded is checked again when the job runs because
        // the state can change while it waits in the queue.
        if (!"mira".equals(trader) || !boardNeeded(server)) return;
        // The placement scans chunks and runs room checks, so it goes through the work queue with
        // a JOB_MICROS budget instead of running inside the dock call.
        WorkQueue.submit(PostObjects.class, JOB_MICROS, () -> hangHuntBoard(server));
    }

    private static boolean boardNeeded(MinecraftServer server) {
        // The board is wanted only while the config allows it, skills are active and no placement
        // or parcel has been recorded, so it is handed out at most once.
        return SkyblockConfig.get().huntBoardAtPost && Skills.active(server)
                && !OnboardingFacts.placed(server, HUNT_BOARD);
    }

    /** Puts the hunt board into a free cell next to the post, or queues it as a parcel when no cell fits.
     *  Returns true once the board was placed or parcelled, false when nothing was done. */
    static boolean hangHuntBoard(MinecraftServer server) {
        // This repeats the onDock check because the queued job may run after the board was already
        // placed or parcelled.
        if (!boardNeeded(server)) return false;
        TraderState state = TraderState.get(server);
        GlobalPos post = state.post();
        ServerLevel level = post == null ? null : server.getLevel(post.dimension());
        // Nothing is recorded on this path, so a later dock tries the placement again.
        if (level == null || !level.isLoaded(post.pos())) return false;   // no post, or its chunk is not loaded
        BlockPos dock = post.pos();
        // An existing board returns false without recording anything, so the board stays wanted
        // and every later dock scans again.
        if (boardNear(server, level, dock)) return false;           // a board already stands near the post
        BlockPos cell = freeCell(level, dock);
        if (cell != null) {
            // The board faces the dock.
            Direction facing = toward(cell, dock);
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(cell, ModBlocks.HUNT_BOARD.defaultBlockState()
                    .setValue(HuntBoardBlock.FACING, facing), Block.UPDATE_ALL);
            // The record is "dimension x y z", the format that hung() splits on spaces and parses
            // back.
            OnboardingFacts.place(server, HUNT_BOARD,
                    post.dimension().identifier() + " " + cell.getX() + " " + cell.getY() + " " + cell.getZ());
            HuntBoard.placed(level, cell, null);
            Signals.emitWithin(level, cell, Signals.Tier.NOTABLE, Signals.cue("hunt.board_hung"));
            say(level, dock);
        } else {
            // No free cell near the dock: send the board as a parcel instead.
            Deliveries.queue(server, PARCEL, FieldText.tr(LINE), List.of(new ItemStack(ModBlocks.HUNT_BOARD)));
            // "parcel" marks the board as handed out, so it is not sent a second time, and hung()
            // returns null for it.
            OnboardingFacts.place(server, HUNT_BOARD, "parcel");
            say(level, dock);
        }
        Telemetry.note(server, "ui_object", HUNT_BOARD, null);
        return true;
    }

    /** The placed hunt board's position, or null when it was parcelled, never placed, the record is malformed,
     *  or the board block is gone from a loaded chunk. An unloaded position is returned as recorded. */
    public static @Nullable GlobalPos hung(MinecraftServer server) {
        String stored = OnboardingFacts.get(server).objects().get(HUNT_BOARD);
        if (stored == null || stored.equals("parcel")) return null;
        // Only "dimension x y z" with exactly four parts is accepted; anything else gives null.
        String[] p = stored.split(" ");
        try {
            // The first part is parsed before the length check, and an empty record still splits
            // into one part, so p[0] exists.
            Identifier dim = Identifier.tryParse(p[0]);
            if (p.length != 4 || dim == null) return null;
            GlobalPos at = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim),
                    new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
            ServerLevel level = server.getLevel(at.dimension());
            // A position in an unloaded chunk or a missing dimension cannot be verified, so it is
            // returned as recorded. Null is returned only when a loaded chunk no longer holds the
            // board.
            return level == null || !level.isLoaded(at.pos()) || level.getBlockState(at.pos()).is(ModBlocks.HUNT_BOARD)
                    ? at : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static void say(ServerLevel level, BlockPos dock) {
        Component line = Component.translatable("message.ultimateskyblock.visitor_says",
                        Visitors.name(Persona.MIRA), Component.translatable(LINE)).withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, so players within 32 blocks of the dock centre get the line;
            // spectators are skipped.
            if (!player.isSpectator() && player.distanceToSqr(dock.getX() + 0.5, dock.getY() + 0.5, dock.getZ() + 0.5) <= 1024.0)
                Overlay.sendQueued(player, line);
        }
    }

    /** The horizontal direction from the cell toward the dock, along the larger axis. */
    static Direction toward(BlockPos cell, BlockPos dock) {
        int dx = dock.getX() - cell.getX();
        int dz = dock.getZ() - cell.getZ();
        // When |dx| equals |dz| the east/west axis wins. For example, dx = 2 and dz = -2 gives
        // EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** True when a hunt board already stands within NEAR of the dock: the recorded crew board, or any board
     *  block found in the loaded chunks around the dock. */
    static boolean boardNear(MinecraftServer server, ServerLevel level, BlockPos dock) {
        GlobalPos crew = HuntBoardState.get(server).board();
        // The recorded crew board counts only in the same dimension and strictly within NEAR of
        // the dock.
        if (crew != null && crew.dimension().equals(level.dimension()) && crew.pos().closerThan(dock, NEAR)) return true;
        // Arithmetic shift gives the chunk index even for negative coordinates. For example, a
        // dock x of 10 spans -22..42, which is chunks -2..2.
        for (int cx = dock.getX() - NEAR >> 4; cx <= dock.getX() + NEAR >> 4; cx++)
            for (int cz = dock.getZ() - NEAR >> 4; cz <= dock.getZ() + NEAR >> 4; cz++) {
                // getChunkNow does not load chunks, so a board standing in an unloaded chunk is
                // not found.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    // maybeHas on the section palette skips the full 4096-cell scan for most
                    // sections.
                    if (!sections[i].maybeHas(s -> s.is(ModBlocks.HUNT_BOARD))) continue;   // skip sections without boards
                    int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
                    for (int x = 0; x < 16; x++)
                        for (int y = 0; y < 16; y++)
                            for (int z = 0; z < 16; z++)
                                if (sections[i].getBlockState(x, y, z).is(ModBlocks.HUNT_BOARD)
                                        && new BlockPos(cx << 4 | x, y0 + y, cz << 4 | z).closerThan(dock, NEAR))
                                    return true;
                }
            }
        return false;
    }

    /** The nearest air cell within REACH of the dock that stands on a full block and is not inside an
     *  enclosed room, or null when none of the first MAX_CHECKED candidates qualifies. */
    static @Nullable BlockPos freeCell(ServerLevel level, BlockPos dock) {
        List<BlockPos> cells = new ArrayList<>();
        // The scan covers a 7x7x7 cube, at most 7*7*7 - 7 = 336 cells after the dock column is
        // skipped.
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dz = -REACH; dz <= REACH; dz++)
                for (int dy = -REACH; dy <= REACH; dy++) {
                    if (dx == 0 && dz == 0) continue;         // never directly above or below the dock
                    BlockPos at = dock.offset(dx, dy, dz);
                    // Unloaded cells are skipped because reading them would force a chunk load.
                    if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) continue;
                    if (sturdyFloor(level, at.below())) cells.add(at);
                }
        // Nearest first; ties broken by packed position so the order is deterministic.
        cells.sort(Comparator.comparingDouble((BlockPos c) -> c.distSqr(dock)).thenComparingLong(BlockPos::asLong));
        // Room checks are costly, so only a bounded prefix is tested.
        for (BlockPos cell : cells.subList(0, Math.min(cells.size(), MAX_CHECKED)))
            if (RoomCheck.scan(level, cell, ANY_ROOM).interior().isEmpty()) return cell;
        return null;
    }

    private static boolean sturdyFloor(ServerLevel level, BlockPos below) {
        BlockState state = level.getBlockState(below);
        // The check needs a full collision cube below the cell, so slabs and stairs do not count
        // as a floor.
        return state.isCollisionShapeFullBlock(level, below);
    }

    // --- charter hanging --------------------------------------

    /** The first charter the trader could grant next, or null when charters are off, no rights remain or
     *  nothing is eligible. */
    public static @Nullable String offered(MinecraftServer server, TraderState state) {
        // With no remaining rights, nothing is offered even when charters are eligible.
        if (!SkyblockConfig.get().chartersEnabled || Charters.rights(server, state) <= 0) return null;
        for (String id : Charters.ALL)
            if (!id.equals("almanac") && !state.hasCharter(id) && Charters.eligible(server, state, id))
                return id;
        return null;
    }

    // --- the per-tick refresh: charter hooks and the hitching-post flag ------------------

    /** Syncs the charter hooks and the hitching-post summons flag with the current state; clears all offers
     *  when there is no post. */
    public static void refresh(MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return;
        TraderState state = TraderState.get(server);
        // Without a post, offers are cleared on hooks in every dimension, not only in one.
        if (state.post() == null) { clearOffers(server); return; }
        // CharterHanging is synced before the hooks are refreshed, so the hooks read its current
        // state.
        CharterHanging.sync(server);
        refreshHooks(server, state);
        refreshPost(server, state);
    }

    /** The nearest loaded, open and empty charter hook within the configured radius of the post, or null. */
    public static @Nullable BlockPos offerHook(MinecraftServer server, TraderState state) {
        GlobalPos post = state.post();
        ServerLevel level = post == null ? null : server.getLevel(post.dimension());
        if (level == null) return null;
        long radius = SkyblockConfig.get().charterHookRadius;
        BlockPos best = null;
        double bestDist2 = Double.MAX_VALUE;
        for (VisitorsData.Hook h : VisitorsState.peek(server).data().hooks()) {
            if (!h.pos().dim().equals(post.dimension().identifier().toString())) continue;
            BlockPos at = new BlockPos(h.pos().x(), h.pos().y(), h.pos().z());
            double dist2 = at.distSqr(post.pos());
            // The radius is widened to double before squaring, so a large config value cannot
            // overflow int. The cheap distance tests run before the chunk-loaded check.
            if (dist2 > (double) radius * radius || dist2 >= bestDist2 || !level.isLoaded(at)) continue;
            // A hook counts only when its block is open and not hung.
            BlockState hookState = level.getBlockState(at);
            if (hookState.getBlock() instanceof CharterHookBlock && hookState.getValue(CharterHookBlock.OPEN)
                    && !hookState.getValue(CharterHookBlock.HUNG)) {
                best = at;
                bestDist2 = dist2;
            }
        }
        return best;
    }

    /** Turns the offer off on every loaded charter hook. */
    private static void clearOffers(MinecraftServer server) {
        for (VisitorsData.Hook h : VisitorsState.peek(server).data().hooks()) {
            // Identifier.parse throws on a malformed stored dimension string.
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(h.pos().dim())));
            BlockPos at = new BlockPos(h.pos().x(), h.pos().y(), h.pos().z());
            if (level == null || !level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof CharterHookBlock && state.getValue(CharterHookBlock.OFFER)) {
                level.setBlockAndUpdate(at, state.setValue(CharterHookBlock.OFFER, false));
            }
        }
    }

    /** Shows the offer on the one chosen hook and removes it from every other hook in the post's dimension.
     *  The cue is only announced when no hook was showing an offer before. */
    private static void refreshHooks(MinecraftServer server, TraderState state) {
        BlockPos on = offeredAt(server, state);                 // the one hook that should show the offer
        ServerLevel level = server.getLevel(state.post().dimension());
        boolean already = false;                                // whether any hook already shows an offer
        for (VisitorsData.Hook h : VisitorsState.peek(server).data().hooks()) {
            BlockPos was = new BlockPos(h.pos().x(), h.pos().y(), h.pos().z());
            // This pass spans hooks in every dimension but reads them in the post's level, so that
            // level is where the offer state is taken from.
            already |= level != null && level.isLoaded(was)
                    && level.getBlockState(was).getBlock() instanceof CharterHookBlock
                    && level.getBlockState(was).getValue(CharterHookBlock.OFFER);
        }
        for (VisitorsData.Hook h : VisitorsState.peek(server).data().hooks()) {
            BlockPos at = new BlockPos(h.pos().x(), h.pos().y(), h.pos().z());
            if (level == null || !h.pos().dim().equals(state.post().dimension().identifier().toString())
                    || !level.isLoaded(at)) continue;
            BlockState cur = level.getBlockState(at);
            if (!(cur.getBlock() instanceof CharterHookBlock)) continue;
            boolean want = at.equals(on);
            // Only hooks whose offer state differs are written, which keeps block updates off the
            // per-tick path.
            if (cur.getValue(CharterHookBlock.OFFER) == want) continue;
            level.setBlockAndUpdate(at, cur.setValue(CharterHookBlock.OFFER, want));
            // The cue is announced at most once per refresh, and only when no hook was showing an
            // offer before the refresh.
            if (want) { appeared(server, level, at, CHARTER_OFFER, "charter.offer", !already); already = true; }
        }
    }

    /** The hook that should show the offer, or null when there is no charter to offer. */
    private static @Nullable BlockPos offeredAt(MinecraftServer server, TraderState state) {
        return offered(server, state) == null ? null : offerHook(server, state);
    }

    /** Raises the summons flag on the hitching post while the team holds a summons and lowers it otherwise. */
    private static void refreshPost(MinecraftServer server, TraderState state) {
        ServerLevel level = HitchingPost.level(server, state);
        if (level == null) return;
        // The post block is assumed to be a hitching post; getValue throws if the block lacks the
        // SUMMONS property.
        BlockPos at = state.post().pos();
        BlockState cur = level.getBlockState(at);
        boolean want = TeamState.get(server).counter(Visitors.SUMMONS) > 0L;
        // The flag is written and announced only when it changes, so a summons that persists is
        // announced once.
        if (cur.getValue(HitchingPostBlock.SUMMONS) == want) return;
        level.setBlockAndUpdate(at, cur.setValue(HitchingPostBlock.SUMMONS, want));
        if (want) {
            appeared(server, level, at, SUMMONS_FLAG, "post.summons", true);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) Hints.onOwed(player, "summons_granted");
        }
    }

    /** One appearance of a post object: emits the cue when announced, and records the first appearance
     *  in telemetry and OnboardingFacts. */
    private static void appeared(MinecraftServer server, ServerLevel level, BlockPos at, String object, String cue, boolean announce) {
        if (announce) Cues.emit(level, at, "NOTABLE", cue);
        // Telemetry and the record happen only on the first appearance; the cue can repeat.
        if (!OnboardingFacts.placed(server, object)) {
            Telemetry.note(server, "ui_object", object, null);
            OnboardingFacts.place(server, object, at.toShortString());
        }
    }

    /** Marks the charter offer as seen by the player. */
    public static void offerSeen(ServerPlayer player) { Hints.on(player, "charter_offer_seen"); }

    /** True when the player is within 48 blocks of the post, or within 48 blocks horizontally of the
     *  overworld island. */
    public static boolean nearPost(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TraderState state = TraderState.get(server);
        GlobalPos post = state.post();
        // Dimensions are compared with ==, which relies on the level returning the same
        // ResourceKey instance for the same dimension.
        if (post != null && post.dimension() == player.level().dimension()
                && player.blockPosition().distSqr(post.pos()) <= 48.0 * 48.0) return true;
        BlockPos island = SkyblockState.get(server).island();
        // The island test is a 97x97-block horizontal square at any height, not a circle.
        return island != null && player.level().dimension() == server.overworld().dimension()
                && Math.abs(player.getX() - island.getX()) <= 48.0 && Math.abs(player.getZ() - island.getZ()) <= 48.0;
    }

    // --- festival eve -------
    /** Marks the eve of a festival at the post and hints players near it. Returns false when the post is
     *  missing or unloaded, or there is no festival. */
    public static boolean festivalEve(MinecraftServer server, FestivalCalendar.Kind kind) {
        TraderState state = TraderState.get(server);
        ServerLevel level = state.post() == null ? null : HitchingPost.level(server, state);
        if (level == null || kind == FestivalCalendar.Kind.NONE) return false;
        BlockPos at = state.post().pos();
        appeared(server, level, at, FESTIVAL_EVE, "festival.eve", true);
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (nearPost(player)) Hints.on(player, "festival_eve");
        return true;
    }
}
