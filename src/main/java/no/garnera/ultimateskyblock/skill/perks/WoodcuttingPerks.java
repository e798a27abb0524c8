/*
 * Wires the woodcutting perks into Fabric events. These are the after-break hook, two ordered
 * loot-drop phases, the Timber capstone effect and an end-of-server-tick handler. A break is only
 * recorded into the static SHAKES and FELLED queues, and the next tick processes them: a crook
 * shake flood-fills and breaks a canopy, and a felled last log awards Feller deeds and may start a
 * Grove Fell chain. The static flags shaking, chaining, packing and keeping change how the perk's
 * own nested breaks and loot rolls behave (skipping Feller, filtering rolls, packing drops into
 * the inventory), and each is reset in a finally block. All queues and flags, including those of
 * the sibling handlers, are emptied when the server stops.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AzaleaBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MangrovePropaguleBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.MasterDeeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.PerkDeeds;
import no.garnera.ultimateskyblock.skill.Perks;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/** Woodcutting perks: Feller, Grove Fell, the crook's canopy shake and the Timber capstone. */
public final class WoodcuttingPerks {
  /** Loot phase that runs before the default MODIFY_DROPS phase. */
  public static final Identifier EARLY = Identifier.fromNamespaceAndPath("ultimateskyblock", "woodcutting_early");

  /**
   * Packed RGB colour of the dust outline that growTimber draws around a sapling that failed to
   * grow, or around its blocker.
   */
  private static final int RED = 0xE04040;
  /**
   * Horizontal half-width of the box crownOverVoid scans. With 4 the box is 9 wide on x and z and
   * 10 tall (one below the log to eight above).
   */
  private static final int CROWN_REACH = 4;
  /**
   * How far below the chain point bases() looks for trunk bases. This lets a tree standing lower
   * than the previous one still be found; the box reaches only 3 blocks up.
   */
  private static final int BASE_DEPTH = 12;

  /**
   * The leaves block is kept so the flood fill follows only the same kind of leaves as the one the
   * player broke.
   */
  private record Shake(ServerPlayer player, ServerLevel level, BlockPos pos, Block leaves) {}
  /**
   * A log broken by a player with Feller or Grove Fell. felled() checks it on the next tick to see
   * whether it was the tree's last log.
   */
  private record Felled(ServerPlayer player, ServerLevel level, BlockPos pos, Block log) {}
  /**
   * until is an absolute game time; outlines() drops the entry once the level's game time passes
   * it.
   */
  private record Outline(ServerPlayer player, ServerLevel level, BlockPos pos, DustParticleOptions dust, long until) {}
  /**
   * The logs actually destroyed from one chained tree, kept so CrownFall can run after the whole
   * chain has finished.
   */
  private record Chained(List<BlockPos> logs, Block kind) {}

  /**
   * Filled by afterBreak and drained at the start of each tick's shake pass.
   */
  private static final List<Shake> SHAKES = new ArrayList<>();
  /**
   * Filled by afterBreak, grouped by player and emptied by felled() each tick.
   */
  private static final List<Felled> FELLED = new ArrayList<>();
  /**
   * Live outlines, redrawn every tenth tick until each expires or its player leaves the level.
   */
  private static final List<Outline> OUTLINES = new ArrayList<>();
  /**
   * Keys from key() for logs that Coppice turned into stumps; earlyDrops strips the log item from
   * their drops. Cleared every tick after felled() runs.
   */
  private static final Set<String> STUMPED = new HashSet<>();

  /** While set, this player's harvest drops are packed into their inventory. */
  private static @Nullable ServerPlayer packing;
  /** While set, extra loot rolls keep only the matching stacks. */
  private static @Nullable Predicate<ItemStack> keeping;
  /**
   * Set while shake() breaks canopy leaves, so those breaks cannot queue further shakes.
   */
  private static boolean shaking;
  /**
   * Set while groveFell breaks logs, so they are not recorded as FELLED and skipsFeller reports
   * true.
   */
  private static boolean chaining;

  /**
   * Saplings Timber grows immediately. Any further saplings go to the WorkQueue in batches of
   * TIMBER_JOB; with 9 saplings that all grow, 4 grow now and the rest are queued as [4,5], [6,7],
   * [8].
   */
  private static final int TIMBER_NOW = 4;
  private static final int TIMBER_JOB = 2;

  private WoodcuttingPerks() {}

  /**
   * Must be called once during mod setup; it also registers the sibling woodcutting handlers.
   */
  public static void register() {
    GroveTender.register();
    PlayerBlockBreakEvents.AFTER.register(WoodcuttingPerks::afterBreak);
    // Orders the EARLY phase before the default one, so earlyDrops filters and adds stacks before
    // packDrops moves them into the inventory.
    LootTableEvents.MODIFY_DROPS.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
    LootTableEvents.MODIFY_DROPS.register(EARLY, (table, ctx, drops) -> earlyDrops(table.value(), ctx, drops));
    LootTableEvents.MODIFY_DROPS.register((table, ctx, drops) -> packDrops(drops));
    Capstones.effect(Capstone.TIMBER, WoodcuttingPerks::timber);
    FlammableBlockRegistry.getDefaultInstance().add(ModBlocks.ROOTWAY, 5, 20);
    FlammableBlockRegistry.getDefaultInstance().add(ModBlocks.STUMP, 5, 5);
    SapTap.register();
    LineRider.register();
    Rootbridge.register();
    OrchardShake.register();
    Forester.register();
    ServerTickEvents.END_SERVER_TICK.register(WoodcuttingPerks::tick);
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
  }

  /**
   * Resets every queue and flag; keeping is left alone because roll() always clears it in its own
   * finally.
   */
  private static void clear() {
    SHAKES.clear();
    FELLED.clear();
    OUTLINES.clear();
    STUMPED.clear();
    packing = null;
    shaking = false;
    chaining = false;
    GroveTender.clear();
    Timberjack.clear();
    LineRider.clear();
    Rootbridge.clear();
    Forester.clear();
  }

  /** True while Grove Fell chains or the Timberjack claims the position. */
  public static boolean skipsFeller(BlockPos pos) {
    // Lets other log-break handlers stand aside for breaks made by the Grove Fell chain or claimed
    // by the Timberjack.
    return chaining || Timberjack.claims(pos);
  }

  /**
   * The checks run in order and each matching branch returns. Coppice, sap tap and fence breaks
   * are handled even for fake players, while the perk triggers below them are for real players
   * only. A log never reaches the leaf check, whether or not it is recorded.
   */
  private static void afterBreak(
      Level world, Player who, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
    if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)) return;
    if (!Skills.active(level.getServer())) return;
    if (Coppice.is(state)) {
      Coppice.broken(level, pos);
      return;
    }
    if (state.is(ModBlocks.SAP_TAP)) {
      SapTap.broken(level, pos);
      return;
    }
    if (state.is(BlockTags.FENCES)) {
      LineRider.postBroken(level, pos);
      return;
    }
    if (player instanceof FakePlayer) return;
    // Marks the stump position before Timberjack runs, so its drops lose the log item even if the
    // Timberjack takes over the break.
    if (state.is(BlockTags.LOGS) && Coppice.fell(player, level, pos, state)) {
      STUMPED.add(key(level, pos));
    }
    if (Timberjack.chop(player, level, pos, state)) return;
    if (state.is(BlockTags.LOGS)) {
      // Placed logs, chained breaks and Timberjack fells are ignored, so only hand-cut natural
      // logs can complete a tree.
      if (!chaining && !Timberjack.felling()
          && !PlacedBlocks.isPlaced(level, pos)
          && (Perk.FELLER.has(player) || Perk.GROVE_FELL.has(player)))
        FELLED.add(new Felled(player, level, pos.immutable(), state.getBlock()));
      return;
    }
    // Shaking needs sneaking and natural leaves. The shaking guard stops the shake's own leaf
    // breaks from queuing more shakes.
    if (shaking || !player.isShiftKeyDown() || !naturalLeaves(state)) return;
    // Unlike crookTool, an empty hand does not start a shake; only a stick or a hoe does.
    if (!canopyTool(player.getMainHandItem()) || !Perk.CROOK.has(player)) return;
    // Deferred to the server tick.
    SHAKES.add(new Shake(player, level, pos.immutable(), state.getBlock()));
  }

  /**
   * Works in two modes. While keeping is set, the list is one extra roll from roll(): stacks that
   * do not match are removed and sapling kinds are counted. Otherwise it acts only when the loot's
   * block matches the block Harvest is breaking. It then strips logs from stumped positions or
   * adds the crook's extra rolls.
   */
  private static void earlyDrops(LootTable table, LootContext ctx, List<ItemStack> drops) {
    Harvest harvest = Harvest.current();
    if (keeping != null) {
      drops.removeIf(keeping.negate());
      if (harvest != null) crookKinds(harvest.player(), drops);
      return;
    }
    BlockState struck = ctx.getOptional(LootContextParams.BLOCK_STATE);
    if (struck == null || harvest == null || !struck.is(harvest.state().getBlock())) return;
    ServerPlayer player = harvest.player();
    // A stumped log stays behind as a stump, so its log item is removed and no crook logic runs.
    if (struck.is(BlockTags.LOGS) && STUMPED.contains(key(player.level(), harvest.pos()))) {
      Item log = struck.getBlock().asItem();
      drops.removeIf(stack -> stack.is(log));
      return;
    }
    if (!naturalLeaves(struck)
        || !harvest.present()
        || player instanceof FakePlayer
        || !crookTool(ctx.getOptional(LootContextParams.TOOL))
        || !Perk.CROOK.has(player)) return;

    crookKinds(player, drops);
    SkyblockConfig cfg = SkyblockConfig.get();
    // The normal roll has already happened, so the config values count total rolls. A
    // crookSaplingRolls of 3 gives 2 extra rolls that keep only saplings, and a value of 1 or less
    // adds none.
    roll(table, ctx, drops, cfg.crookSaplingRolls - 1, stack -> stack.is(ItemTags.SAPLINGS));
    roll(table, ctx, drops, cfg.crookStickAppleRolls - 1, stack -> stack.is(Items.STICK) || stack.is(Items.APPLE));
  }

  /**
   * Each extra roll re-runs the table with keeping set, so only matching stacks survive. The
   * finally block clears keeping even if a roll throws, so later loot is not filtered.
   */
  private static void roll(LootTable table, LootContext ctx, List<ItemStack> drops, int times, Predicate<ItemStack> keep) {
    for (int roll = 0; roll < times; roll++) {
      keeping = keep;
      try {
        table.getRandomItemsRaw(ctx, drops::add);
      } finally {
        keeping = null;
      }
    }
  }

  /**
   * Records a kind deed at index 1 of the crook perk for every sapling stack, named by its item
   * path, such as oak_sapling.
   */
  private static void crookKinds(ServerPlayer player, List<ItemStack> drops) {
    for (ItemStack drop : drops) {
      if (drop.is(ItemTags.SAPLINGS))
        Deeds.kind(player, Perk.CROOK, 1, BuiltInRegistries.ITEM.getKey(drop.getItem()).getPath());
    }
  }

  /**
   * Acts only while packing is set and the current harvest belongs to that same player.
   * Inventory.add shrinks each stack by what fits; a stack that fits fully becomes empty and is
   * removed. Any remainder stays in drops and falls in the world.
   */
  private static void packDrops(List<ItemStack> drops) {
    Harvest harvest = Harvest.current();
    if (packing == null || harvest == null || harvest.player() != packing) return;
    for (Iterator<ItemStack> it = drops.iterator(); it.hasNext(); ) {
      ItemStack stack = it.next();
      packing.getInventory().add(stack);
      if (stack.isEmpty()) it.remove();
    }
  }

  /**
   * Lets sibling handlers turn packing on around their own breaks; they must set it back to null
   * afterwards.
   */
  static void packing(@Nullable ServerPlayer player) {
    packing = player;
  }

  // An empty hand, a stick or a hoe counts as the crook.
  private static boolean crookTool(@Nullable ItemInstance tool) {
    // A missing tool or a zero-count or air stack counts as an empty hand, which counts as the
    // crook.
    return tool == null || tool.count() <= 0 || tool.is(Items.AIR) || tool.is(Items.STICK) || tool.is(ItemTags.HOES);
  }

  private static boolean canopyTool(ItemStack tool) {
    return tool.is(Items.STICK) || tool.is(ItemTags.HOES);
  }

  /**
   * Order matters here. The shakes are copied and cleared before they run, so anything queued
   * meanwhile waits for the next tick. felled() runs before STUMPED is cleared, and outlines are
   * redrawn on every tenth server tick.
   */
  private static void tick(MinecraftServer server) {
    Timberjack.tick(server);
    List<Shake> shakes = List.copyOf(SHAKES);
    SHAKES.clear();
    shakes.forEach(WoodcuttingPerks::shake);
    felled();
    STUMPED.clear();
    GroveTender.tick(server);
    LineRider.tick(server);
    Rootbridge.tick(server);
    OrchardShake.tick(server);
    Forester.tick(server);
    if (server.getTickCount() % 10 == 0) outlines();
  }

  private static void shake(Shake shake) {
    ServerPlayer player = shake.player();
    ServerLevel level = shake.level();
    // Skipped if the player has left or changed level since the break was queued.
    if (player.isRemoved() || player.level() != level) return;

    // Flood-fill the connected canopy of the same natural leaves.
    List<BlockPos> canopy = new ArrayList<>();
    Set<BlockPos> seen = new HashSet<>();
    Deque<BlockPos> queue = new ArrayDeque<>();
    queue.add(shake.pos());
    seen.add(shake.pos());
    // The broken origin leaf counts toward the limit, so a crookCanopy of 32 breaks at most 31
    // more. The fill walks all 26 neighbours of each block.
    int max = SkyblockConfig.get().crookCanopy - 1;
    while (!queue.isEmpty() && canopy.size() < max) {
      BlockPos at = queue.poll();
      for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
        BlockPos next = near.immutable();
        // seen.add returns false for a position already visited, so each block is examined once.
        if (canopy.size() >= max || !seen.add(next)) continue;
        BlockState state = level.getBlockState(next);
        if (state.is(shake.leaves()) && naturalLeaves(state)) {
          canopy.add(next);
          queue.add(next);
        }
      }
    }

    int shaken = 0;
    shaking = true;
    // The breaks below go through the player's game mode, so they wear the tool and produce
    // harvest drops, which packDrops then puts into this player's inventory.
    packing = player;
    try {
      for (BlockPos leaf : canopy) {
        // Stop before the tool breaks.
        ItemStack tool = player.getMainHandItem();
        if (!canopyTool(tool) || worn(tool)) break;
        if (player.gameMode.destroyBlock(leaf)) shaken++;
      }
    } finally {
      shaking = false;
      packing = null;
    }
    // One deed and one sound per shake, however many leaves were broken.
    if (shaken > 0) {
      Deeds.add(player, Perk.CROOK, 0, 1);
      level.playSound(null, shake.pos(), SoundEvents.AZALEA_LEAVES_BREAK,
          SoundSource.PLAYERS, 1f, 0.8f);
    }
  }

  /**
   * Groups the recorded logs by player, keeping their order. For each player, the first log that
   * finished its tree triggers treeDown once, so a player drops at most one tree per tick. The
   * trunk list holds every log that player cut in that level this tick.
   */
  private static void felled() {
    Map<ServerPlayer, List<Felled>> byPlayer = new LinkedHashMap<>();
    for (Felled felled : FELLED) byPlayer.computeIfAbsent(felled.player(), key -> new ArrayList<>()).add(felled);
    FELLED.clear();
    for (List<Felled> list : byPlayer.values()) {
      for (Felled felled : list) {
        if (!felled.player().isRemoved() && felled.player().level() == felled.level()
            && lastLog(felled.level(), felled.pos(), felled.log())) {
          List<BlockPos> trunk = list.stream()
              .filter(log -> log.level() == felled.level()).map(Felled::pos).toList();
          treeDown(felled, trunk);
          break;
        }
      }
    }
  }

  /**
   * Feller and Grove Fell are checked separately, so a player with both gets both effects from one
   * tree.
   */
  private static void treeDown(Felled felled, List<BlockPos> trunk) {
    ServerPlayer player = felled.player();
    if (Perk.FELLER.has(player)) {
      Deeds.kind(player, Perk.FELLER, 0, wood(felled.log()));
      if (crownOverVoid(felled.level(), felled.pos())) Deeds.atLeast(player, Perk.FELLER, 1, 1);
      GrubRun.felled(player, trunk.size());
      if (Honed.has(player, Perk.FELLER)) CrownFall.take(player, felled.level(), trunk, felled.log());
    }
    if (Perk.GROVE_FELL.has(player)) groveFell(player, felled.level(), felled.pos(), felled.log());
  }

  /** True when no unplaced log of the kind touches the position. */
  static boolean lastLog(ServerLevel level, BlockPos pos, Block kind) {
    for (BlockPos near : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
      if (!near.equals(pos) && level.getBlockState(near).is(kind) && !PlacedBlocks.isPlaced(level, near))
        return false;
    }
    return true;
  }

  /**
   * True when any natural leaf in the box stands over a column with no non-leaf blocking block
   * down to the world bottom. The heightmap then sits at or below the minimum Y.
   */
  static boolean crownOverVoid(ServerLevel level, BlockPos pos) {
    for (BlockPos near : BlockPos.betweenClosed(pos.offset(-CROWN_REACH, -1, -CROWN_REACH), pos.offset(CROWN_REACH, 8, CROWN_REACH))) {
      if (naturalLeaves(level.getBlockState(near))
          && level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.getX(), near.getZ()) <= level.getMinY())
        return true;
    }
    return false;
  }

  /**
   * A breadth-first chain. Each chain point finds nearby trunk bases sorted by distance and fells
   * them. Every successful tree becomes a new chain point. The chain stops once most trees have
   * fallen or the held axe is missing or worn. Honed Clearing uses the clearing limits and accepts
   * any natural overworld log; otherwise only the origin's block qualifies.
   */
  private static void groveFell(ServerPlayer player, ServerLevel level, BlockPos origin, Block log) {
    SkyblockConfig cfg = SkyblockConfig.get();
    boolean clearing = Honed.has(player, Perk.GROVE_FELL);
    boolean crownFall = Honed.has(player, Perk.FELLER);
    int most = clearing ? cfg.clearingTrees : cfg.groveFellTrees;
    int range = clearing ? cfg.clearingRange : cfg.groveFellRange;
    Set<BlockPos> tried = new HashSet<>();
    Deque<BlockPos> from = new ArrayDeque<>();
    from.add(origin);
    // Counts chained trees only, not the tree the player felled by hand. A groveFellTrees of 3
    // allows up to 3 more.
    int trees = 0;
    Set<String> kinds = new HashSet<>();
    List<Chained> crowns = new ArrayList<>();
    // Chained breaks skip the Feller and pack their drops into the inventory.
    chaining = true;
    // The flags are reset in the finally block so a failing break cannot leave the Feller skipped
    // or drops packed afterwards.
    packing = player;
    try {
      walk:
      while (!from.isEmpty() && trees < most) {
        BlockPos at = from.poll();
        for (BlockPos base : bases(level, at, clearing ? null : log, range)) {
          ItemStack axe = player.getMainHandItem();
          if (trees >= most || !axe.is(ItemTags.AXES) || worn(axe)) break walk;
          Block kind = level.getBlockState(base).getBlock();
          // tried stops a base that several chain points can see from being felled twice.
          if (!tried.add(base)) continue;
          List<BlockPos> felled = fellTree(player, level, base, kind);
          if (!felled.isEmpty()) {
            trees++;
            kinds.add(wood(kind));
            // The chain steps tree to tree; Clearing may hop between woods, Grove Fell keeps to one.
            from.add(base);
            crowns.add(new Chained(felled, kind));
          }
        }
      }
    } finally {
      chaining = false;
      packing = null;
    }
    if (trees > 0) {
      // CrownFall runs only after the flags are cleared and every tree is down.
      if (crownFall) crowns.forEach(tree -> CrownFall.take(player, level, tree.logs(), tree.kind()));
      Deeds.atLeast(player, Perk.GROVE_FELL, 0, trees);
      // Deeds credit the origin's wood as well as each chained wood.
      Deeds.kind(player, Perk.GROVE_FELL, 1, wood(log));
      kinds.forEach(name -> Deeds.kind(player, Perk.GROVE_FELL, 1, name));
      Overlay.send(player, Component.translatable("message.ultimateskyblock.grove_fell", trees).withStyle(ChatFormatting.GOLD));
      level.playSound(null, origin, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
    }
  }

  /** Grown trunk bases nearby, ordered by distance. A null kind accepts any natural log. */
  private static List<BlockPos> bases(ServerLevel level, BlockPos at, @Nullable Block log, int range) {
    List<BlockPos> found = new ArrayList<>();
    for (BlockPos near : BlockPos.betweenClosed(at.offset(-range, -BASE_DEPTH, -range), at.offset(range, 3, range))) {
      BlockState state = level.getBlockState(near);
      boolean kind = log == null ? state.is(BlockTags.OVERWORLD_NATURAL_LOGS) : state.is(log);
      if (!kind || level.getBlockState(near.below()).is(state.getBlock())
          || PlacedBlocks.isPlaced(level, near)) continue;
      BlockPos base = near.immutable();
      if (grown(level, base, state.getBlock())) found.add(base);
    }
    found.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(at)));
    return found;
  }

  /**
   * Read-only. It runs the same search as groveFell without breaking anything and lists at most
   * most + 1 nearest bases; with a limit of 3 that is 4.
   */
  public static String grovePreview(ServerPlayer player, BlockPos origin) {
    SkyblockConfig cfg = SkyblockConfig.get();
    boolean clearing = Honed.has(player, Perk.GROVE_FELL);
    int range = clearing ? cfg.clearingRange : cfg.groveFellRange;
    int most = clearing ? cfg.clearingTrees : cfg.groveFellTrees;
    BlockState log = player.level().getBlockState(origin);
    if (!log.is(BlockTags.LOGS) || PlacedBlocks.isPlaced(player.level(), origin))
      return "Grove preview: look at a grown, unplaced trunk. Buildings are protected.";
    List<BlockPos> roots = bases(player.level(), origin, clearing ? null : log.getBlock(), range);
    return "Grove Fell: next nearby candidate roots "
        + roots.stream().limit((long) most + 1).map(Vec3i::toShortString).toList()
        + ". The chain follows each felled tree, up to " + most
        + " additional trees within " + range + " blocks of its previous tree. "
        + (clearing ? "Clearing accepts different woods." : "Only the first tree's wood qualifies.")
        + " Tool reserve, protected blocks and changed terrain are checked again during harvest. "
        + "This preview spends nothing.";
  }

  /** A trunk counts as grown when natural leaves touch any of its logs. */
  private static boolean grown(ServerLevel level, BlockPos base, Block log) {
    // Perks.trunk is copied into a new list because the base is appended to it.
    List<BlockPos> trunk = new ArrayList<>(Perks.trunk(level, base, log));
    trunk.add(base);
    for (BlockPos pos : trunk) {
      for (BlockPos near : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
        if (naturalLeaves(level.getBlockState(near))) return true;
      }
    }
    return false;
  }

  private static List<BlockPos> fellTree(ServerPlayer player, ServerLevel level, BlockPos base, Block log) {
    // Returns empty when the base is no longer this log, for example when an earlier tree in the
    // chain already took it.
    if (!level.getBlockState(base).is(log)) return List.of();
    List<BlockPos> logs = new ArrayList<>();
    logs.add(base);
    logs.addAll(Perks.trunk(level, base, log));
    List<BlockPos> felled = new ArrayList<>();
    // Stop before the axe breaks.
    for (BlockPos pos : logs) {
      ItemStack axe = player.getMainHandItem();
      // The axe is checked before every log, so felling stops with the axe at 1 durability left.
      // The list holds only the logs actually destroyed.
      if (!axe.is(ItemTags.AXES) || worn(axe)) break;
      if (player.gameMode.destroyBlock(pos)) felled.add(pos);
    }
    return felled;
  }

  /**
   * Returns true only when at least one sapling grew right away; queued batches do not count
   * toward grown, the message or the refund. The target sapling comes first, followed by every
   * other sapling within the radius and one block up or down.
   */
  private static boolean timber(ServerPlayer player, ItemStack tool) {
    ServerLevel level = player.level();
    SkyblockConfig cfg = SkyblockConfig.get();
    BlockPos target = target(player, cfg.timberReach);
    if (target == null) return false;

    int r = timberRadius(player);

    List<BlockPos> saplings = new ArrayList<>();
    saplings.add(target);
    for (BlockPos near : BlockPos.betweenClosed(target.offset(-r, -1, -r), target.offset(r, 1, r))) {
      if (!near.equals(target) && level.getBlockState(near).is(BlockTags.SAPLINGS)) saplings.add(near.immutable());
    }

    int grown = 0;
    boolean tended = false;
    int next = 0;
    // Grow up to TIMBER_NOW saplings right away.
    try (Perf.Timer t = Perf.time("timber.grow")) {
      for (; next < saplings.size() && grown < TIMBER_NOW; next++) {
        BlockPos pos = saplings.get(next);
        BlockState state = level.getBlockState(pos);
        // Rechecked because an earlier tree in this loop may have replaced this sapling.
        if (!state.is(BlockTags.SAPLINGS)) continue;
        boolean wasTended = GroveTender.tendedWithin(level, pos, cfg.timberTendedTicks);
        if (growTimber(player, level, pos, state)) {
          grown++;
          // Only a tended sapling that actually grew enables the refund.
          tended |= wasTended;
        }
      }
    }
    // The rest are queued in batches of TIMBER_JOB.
    for (int from = next; from < saplings.size(); from += TIMBER_JOB) {
      List<BlockPos> batch = List.copyOf(saplings.subList(from, Math.min(from + TIMBER_JOB, saplings.size())));
      if (!WorkQueue.submit(WoodcuttingPerks.class, 3000, () -> {
        // A batch runs later, so it checks again that the player is present and that each spot
        // still holds a sapling.
        if (player.isRemoved() || player.level() != level) return;
        for (BlockPos spot : batch) {
          BlockState spotState = level.getBlockState(spot);
          if (spotState.is(BlockTags.SAPLINGS)) growTimber(player, level, spot, spotState);
        }
      })) break; // queue refused: stop queueing
    }
    if (grown == 0) {
      Overlay.send(player, Component.translatable("message.ultimateskyblock.timber_blocked").withStyle(ChatFormatting.GRAY));
      return false;
    }
    // A tended sapling refunds the charge.
    boolean refunded = tended && refund(player);
    Overlay.send(player, Component.translatable(
        refunded ? "message.ultimateskyblock.timber_tended" : "message.ultimateskyblock.timber", grown
    ).withStyle(ChatFormatting.GOLD));
    level.playSound(null, target, SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 1.2f, 0.7f);
    return true;
  }

  private static boolean growTimber(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
    // The block's registry path, such as oak_sapling, is recorded as the grown kind.
    String kind = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    if (growNow(level, pos, state)) {
      MasterDeeds.kind(player, Capstone.TIMBER, 0, kind);
      Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("grove.grown"));
      return true;
    }
    BlockPos blocker = GroveTender.blocker(level, pos, state);
    // When the sapling fails to grow, its blocker (or the sapling itself if none is found) is
    // outlined in red for 60 ticks.
    outline(player, blocker != null ? blocker : pos, RED, 60);
    return false;
  }

  /** Timber radius from the config, honing, the Forester oath and the crew boost. */
  public static int timberRadius(ServerPlayer player) {
    SkyblockConfig cfg = SkyblockConfig.get();
    return WoodRules.timberRadius(
        cfg.timberRadius,
        cfg.timberRingRadius,
        cfg.timberOathforgedRadius,
        Honed.has(player, Capstone.TIMBER),
        OathTier.oathforged(player, Oath.FORESTER),
        Chords.crewBoost(player));
  }

  /** Refunds the Timber charge; false when nothing was refunded. */
  private static boolean refund(ServerPlayer player) {
    int units = Capstones.units(player, Skill.WOODCUTTING);
    int next = WoodRules.refundUnits(units, Capstone.TIMBER.units());
    if (next <= units) return false;
    SkillState.get(player.level().getServer()).setCharges(
        player.getUUID(), Skill.WOODCUTTING,
        Capstones.charges(player, Skill.WOODCUTTING), next);
    return true;
  }

  private static @Nullable BlockPos target(ServerPlayer player, int reach) {
    ServerLevel level = player.level();
    // A ray pick up to reach blocks that ignores fluids; a sapling it hits is used directly.
    HitResult hit = player.pick(reach, 1f, false);
    if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
        && level.getBlockState(block.getBlockPos()).is(BlockTags.SAPLINGS))
      return block.getBlockPos();

    BlockPos at = player.blockPosition();
    BlockPos best = null;
    // Otherwise picks the nearest sapling within reach horizontally and two blocks vertically, by
    // squared distance. On ties the first one found is kept, and null is returned when there is
    // none.
    for (BlockPos near : BlockPos.betweenClosed(at.offset(-reach, -2, -reach), at.offset(reach, 2, reach))) {
      if (!level.getBlockState(near).is(BlockTags.SAPLINGS)) continue;
      if (best == null || near.distSqr(at) < best.distSqr(at)) best = near.immutable();
    }
    return best;
  }

  /** False for hanging propagules, other blocks and saplings that did not grow. */
  static boolean growNow(ServerLevel level, BlockPos pos, BlockState state) {
    if (state.getBlock() instanceof SaplingBlock sapling) {
      if (state.hasProperty(MangrovePropaguleBlock.HANGING) && state.getValue(MangrovePropaguleBlock.HANGING))
        return false;
      // Setting STAGE to 1 makes advanceTree grow the tree at once, instead of only moving stage 0
      // to 1.
      sapling.advanceTree(level, pos, state.setValue(SaplingBlock.STAGE, 1), level.getRandom());
    } else if (state.getBlock() instanceof AzaleaBlock) {
      TreeGrower.AZALEA.growTree(level, level.getChunkSource().getGenerator(), pos, state, level.getRandom());
    } else {
      return false;
    }
    // Success means the sapling block is gone from its position; a tree that could not fit leaves
    // the sapling in place.
    BlockState after = level.getBlockState(pos);
    return !after.is(state.getBlock());
  }

  // Shows the player a dust outline around the block for the given ticks.
  static void outline(ServerPlayer player, BlockPos pos, int colour, int ticks) {
    // An existing outline for the same player and position is replaced, so its timer restarts.
    OUTLINES.removeIf(existing -> existing.player() == player && existing.pos().equals(pos));
    Outline outline = new Outline(player, player.level(), pos.immutable(),
        new DustParticleOptions(colour, 0.7f), player.level().getGameTime() + ticks);
    OUTLINES.add(outline);
    draw(outline);
  }

  private static void outlines() {
    for (Iterator<Outline> it = OUTLINES.iterator(); it.hasNext(); ) {
      Outline outline = it.next();
      if (outline.player().isRemoved() || outline.player().level() != outline.level()
          || outline.level().getGameTime() > outline.until()) it.remove();
      else draw(outline);
    }
  }

  /**
   * Traces the 12 edges of a box slightly larger than the block, from -0.02 to 1.02. Each edge
   * gets 5 points spaced 0.26 apart, so each draw sends 60 particles. axis selects the coordinate
   * that runs along the edge, and u and v fix the other two.
   */
  private static void draw(Outline outline) {
    BlockPos pos = outline.pos();
    double[] sides = {-0.02, 1.02};
    for (int axis = 0; axis < 3; axis++) {
      for (double u : sides) {
        for (double v : sides) {
          for (int i = 0; i <= 4; i++) {
            double t = -0.02 + 1.04 * i / 4;
            double x = axis == 0 ? t : u;
            double y = axis == 1 ? t : (axis == 0 ? u : v);
            double z = axis == 2 ? t : v;
            // Sent to this player only.
            outline.level().sendParticles(outline.player(), outline.dust(), true, false,
                pos.getX() + x, pos.getY() + y, pos.getZ() + z, 1, 0, 0, 0, 0);
          }
        }
      }
    }
  }

  /** Leaves without the persistent flag set. */
  public static boolean naturalLeaves(BlockState state) {
    // Blocks in the leaves tag without the persistent property are not treated as natural.
    return state.is(BlockTags.LEAVES)
        && state.hasProperty(LeavesBlock.PERSISTENT)
        && !state.getValue(LeavesBlock.PERSISTENT);
  }

  /** "cherry" from "cherry_log", "warped" from "stripped_warped_stem": the wood, not the block. */
  public static String wood(Block log) {
    // The regex is anchored at the end. oak_wood becomes oak, and a path without one of those
    // suffixes, such as bamboo_block, is returned as it is.
    String path = BuiltInRegistries.BLOCK.getKey(log).getPath();
    if (path.startsWith("stripped_")) path = path.substring("stripped_".length());
    return path.replaceAll("_(log|wood|stem|hyphae)$", "");
  }

  public static boolean worn(ItemStack tool) {
    // Damageable tools with 1 or fewer uses left count as worn; with 250 maximum damage, a damage
    // value of 249 is worn. Undamageable items never are.
    return tool.isDamageableItem() && tool.getMaxDamage() - tool.getDamageValue() <= 1;
  }

  // True when only air lies below the position down to the bottom of the world.
  static boolean voidBelow(ServerLevel level, BlockPos pos) {
    // Returns true at once when the position is already at the bottom of the world.
    for (int y = pos.getY() - 1; y >= level.getMinY(); y--) {
      if (!level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
    }
    return true;
  }

  static void give(ServerPlayer player, ItemStack stack) {
    // Inventory.add shrinks the stack by what fits, and the remainder is dropped at the player.
    player.getInventory().add(stack);
    if (!stack.isEmpty()) player.drop(stack, false, Prediction.SERVER_ONLY);
  }

  /**
   * Like {@link #give}, but keeps an empty selected slot empty: fills the other main-inventory
   * slots, merging into matching stacks first, and drops what does not fit.
   */
  static void giveBesideHand(ServerPlayer player, ItemStack stack) {
    Inventory inventory = player.getInventory();
    int held = inventory.getSelectedSlot();
    if (!inventory.getItem(held).isEmpty()) {
      give(player, stack);
      return;
    }
    // Pass 0 merges into matching stacks that are not full, and pass 1 fills empty slots, both
    // over slots 0 to 35 except the selected one. For example, 20 logs with 60 in slot 3 put 4
    // there and 16 in the first empty slot.
    for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
      for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
        ItemStack there = inventory.getItem(i);
        if (i == held) continue;
        if (pass == 0 && ItemStack.isSameItemSameComponents(there, stack)
            && there.getCount() < there.getMaxStackSize()) {
          int move = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
          there.grow(move);
          stack.shrink(move);
        } else if (pass == 1 && there.isEmpty()) {
          inventory.setItem(i, stack.copyAndClear());
        }
      }
    }
    // The inventory is marked changed because the stacks were edited directly rather than through
    // add.
    inventory.setChanged();
    if (!stack.isEmpty()) player.drop(stack, false, Prediction.SERVER_ONLY);
  }

  static int count(ServerPlayer player, TagKey<Item> tag) {
    int count = 0;
    // Counts every container slot, not only the main inventory.
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
      ItemStack stack = player.getInventory().getItem(i);
      if (stack.is(tag)) count += stack.getCount();
    }
    return count;
  }

  /**
   * Takes from slots in order until amount is reached. When fewer exist, every matching item is
   * taken without any signal, so a caller that needs the full amount has to check count first.
   */
  static void take(ServerPlayer player, TagKey<Item> tag, int amount) {
    int left = amount;
    for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
      ItemStack stack = player.getInventory().getItem(i);
      if (!stack.is(tag)) continue;
      int taken = Math.min(left, stack.getCount());
      stack.shrink(taken);
      left -= taken;
    }
    player.getInventory().setChanged();
  }


  /**
   * Works by UUID, so it also answers for offline players; the perk must be chosen and its id must
   * be in the honed set.
   */
  static boolean honed(MinecraftServer server, UUID player, Perk perk) {
    return PerkChoices.has(server, player, perk)
        && SkillState.get(server).of(player).honed().contains(perk.id());
  }

  /** Live when the owner is online; otherwise only positive progress for an owned perk reaches storage. */
  static void deed(MinecraftServer server, UUID owner, Perk perk, int index, int amount) {
    // An online owner gets Deeds.add with any amount. For an offline owner, the amount must be
    // positive, the index within the perk's deed count and the perk chosen.
    ServerPlayer player = server.getPlayerList().getPlayer(owner);
    if (player != null) Deeds.add(player, perk, index, amount);
    else if (amount > 0 && index < PerkDeeds.count(perk) && PerkChoices.has(server, owner, perk))
      SkillState.get(server).addDeed(owner, Deeds.key(perk, index), amount);
  }

  private static String key(ServerLevel level, BlockPos pos) {
    // The dimension prefix keeps equal coordinates in different dimensions apart.
    return WoodState.dimension(level) + "@" + pos.asLong();
  }
}
