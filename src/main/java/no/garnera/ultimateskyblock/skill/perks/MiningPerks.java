package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.MiningPayload;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Duo;
import no.garnera.ultimateskyblock.skill.Duos;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Perks;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.perks.delver.DelverTier;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;

/**
 * Mining perks: the hub that hooks the building perks, the Stone Cache, the Grindstone, Smelting
 * Touch, Long Arm, the Delver oath and the Overdrive capstone into the game, hears of every mined
 * block, and keeps the client's Skyward range and Overdrive ring in step. Hot Streak, the Hammer's
 * wide swing, Rockfall and the Dig and Sow duo live here.
 */
public final class MiningPerks {
    /**
     * Loot phase that runs before the default MODIFY_DROPS phase, so the mining perks have the drops
     * before Sure Hands packs them.
     */
    public static final Identifier EARLY = Identifier.fromNamespaceAndPath("ultimateskyblock", "mining_early");

    /** Ticks a Hot Streak waits for its next block; twice as long once honed. */
    static final int STREAK_TICKS = 60;
    /** The streak at which mining xp is doubled, Hot Streak's first deed. */
    static final int FULL_STREAK = 64;
    /** How far Rockfall reaches from the mined face, and once honed: range 2 is a 5 by 5 by 5 cube. */
    static final int ROCKFALL_RANGE = 2;
    /**
     * Range 3 is a 7 by 7 by 7 cube.
     */
    static final int ROCKFALL_HONED_RANGE = 3;

    /** A player's Hot Streak: blocks mined in a row and the game time of the last. */
    private record Streak(int blocks, long last) {}
    /**
     * Keyed by UUID; emptied when the server stops and when a player leaves.
     */
    private static final Map<UUID, Streak> STREAKS = new HashMap<>();
    /** Set while a swing breaks its extra blocks, so those breaks start no swing of their own. */
    private static boolean swinging;

    private MiningPerks() {}

    public static void register() {
        MiningBuild.register();
        StoneCache.register();
        Grindstone.register();
        SmeltingTouch.register();
        Overdrive.register();
        LongArm.register();
        DelverTier.register();
        // Declares EARLY before the default phase; listeners registered without a phase then see
        // the drops already ground, smelted and sent to crates.
        LootTableEvents.MODIFY_DROPS.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
        LootTableEvents.MODIFY_DROPS.register(EARLY, (table, context, drops) -> drops(context, drops));
        ServerTickEvents.END_SERVER_TICK.register(MiningPerks::tick);
        // The client learns its Skyward range on joining, and again once the perk is honed.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> send(handler.player)));
        Honed.listen((player, id) -> {
            // Only Skyward Hand's honing sends again. Other honed perks change nothing the client
            // is sent here.
            if (id.equals(Perk.SKYWARD_HAND.id())) send(player);
        });
        // A burst ends with its driver's death.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) Overdrive.stop(player);
        });
        // A leaving player's per-player records go; SERVER_STOPPED below empties everything.
        Leaving.register("mining", player -> forget(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    /**
     * A mined block's drops, in turn: ground on the bound anvil, smelted by Smelting Touch, then
     * sent to a crate, the Overdrive's first.
     */
    private static void drops(LootContext context, java.util.List<ItemStack> drops) {
        // Each step sees the drops as the step before left them, so grinding comes before smelting
        // and the crates see the final items.
        Grindstone.grind(context, drops);
        SmeltingTouch.smelt(context, drops);
        Overdrive.crate(context, drops);
        StoneCache.atOnce(context, drops);
        StoneCache.port(context, drops);
    }

    private static void tick(MinecraftServer server) {
        MiningBuild.tick(server);
        StoneCache.refills(server);
        SmeltingTouch.tick(server);
        Bellows.tick(server);
        Overdrive.tick(server);
        // Runs every tick, so a face made due one tick ahead forms on the next tick's pass.
        MiningDig.tick(server);
    }

    /** Drops every per-player record; the maps are static, so they outlive any one server. */
    private static void clear() {
        MiningBuild.clear();
        StoneCache.clear();
        SmeltingTouch.clear();
        Bellows.clear();
        Overdrive.clear();
        // MiningDig is keyed by dimension and position rather than by player, so only clear, not
        // forget, empties it.
        MiningDig.clear();
        STREAKS.clear();
    }

    private static void forget(UUID player) {
        MiningBuild.forget(player);
        StoneCache.forget(player);
        SmeltingTouch.forget(player);
        Overdrive.forget(player);
        STREAKS.remove(player);
    }

    /**
     * The mining xp a mined block pays: its source's, raised by a Hot Streak. Blocks a swing breaks
     * beside the mined one pay at the streak's heat but do not lengthen it.
     */
    public static int minedXp(ServerPlayer player, BlockPos pos, BlockState state, int xp) {
        // Without the perk, the xp passes unchanged and no streak is recorded.
        if (!Perk.HOT_STREAK.has(player)) return xp;
        long now = player.level().getGameTime();
        // 60 ticks between blocks, or 120 once honed.
        int gap = Honed.has(player, Perk.HOT_STREAK) ? STREAK_TICKS * 2 : STREAK_TICKS;
        Streak was = STREAKS.get(player.getUUID());
        // The last block at 100 with a gap of 60: a block at 160 continues the streak, one at 161
        // starts again at 1. A swing's blocks keep the count but refresh the time.
        int blocks = was == null || now - was.last() > gap ? 1 : swinging ? was.blocks() : was.blocks() + 1;
        STREAKS.put(player.getUUID(), new Streak(blocks, now));
        // Deed 0 holds the longest streak reached.
        Deeds.atLeast(player, Perk.HOT_STREAK, 0, blocks);
        // A generator's find mined at full heat.
        if (blocks >= FULL_STREAK && Catalyst.isOutput(state)) Deeds.add(player, Perk.HOT_STREAK, 1, 1);
        // With xp 10 and a streak of 16: 10 + round(160 / 64f = 2.5) = 13. From 64 blocks on, the
        // xp is doubled to 20.
        return streakXp(xp, blocks);
    }

    /** Xp on a streak of {@code blocks}: up by a share that grows to the whole at {@link #FULL_STREAK}. */
    static int streakXp(int xp, int blocks) {
        // Rounded, so 1 xp gains its second point from a streak of 32.
        return xp + Math.round(xp * Math.min(blocks, FULL_STREAK) / (float) FULL_STREAK);
    }

    /**
     * A counted mining break: Long Arm and the Overdrive hear of it, and a generator face dug out in
     * an Overdrive's range re-forms on the next tick.
     */
    public static void mined(ServerPlayer player, BlockPos pos, BlockState state) {
        ServerLevel level = player.level();
        LongArm.mined(player, pos);
        Overdrive.mined(player);
        // Whether this was a formed generator face gates both Rockfall and the Overdrive speed-up
        // below.
        boolean formed = GeneratorSpeed.justRemoved(level, pos);
        // Blocks the swing breaks come back here; the swinging check keeps them from starting
        // swings of their own.
        if (!swinging && Perks.wide(player) && player.getMainHandItem().is(ItemTags.PICKAXES)) {
            swing(player, level, pos, state, formed);
        }
        // A block that was not a formed face ends here, after any swing.
        if (!formed) return;
        UUID driver = Overdrive.near(level, pos);
        if (driver != null) {
            Overdrive.sped(driver, pos);
            // One tick ahead: the face forms on the next tick's pass.
            MiningDig.due(level, pos, 1);
            // The face re-forms at once rather than after its break time, which sets its vein back.
            Catalyst.hurried(level, pos, Catalyst.breakTicks(player, state, level, pos));
        }
    }

    /**
     * Wide mining with a pickaxe: Rockfall brings down the formed faces around a mined face, and
     * the Hammer breaks the stone in the square across the player's view around any other stone.
     * With the Dig and Sow duo lit the Hammer's square takes the soil in it too. Each block breaks
     * as the player's own, so it wears the pickaxe, which is spared its last use.
     */
    private static void swing(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, boolean formed) {
        // Rockfall takes precedence; a formed face mined with Rockfall never gets the Hammer's
        // square.
        boolean fall = formed && Perk.ROCKFALL.has(player);
        // With neither Rockfall nor the Hammer on stone, nothing swings.
        if (!fall && !(Perk.HAMMER.has(player) && state.is(Perks.STONE_TYPE))) return;
        List<BlockPos> cells = fall ? rockfall(level, pos,
                Honed.has(player, Perk.ROCKFALL) ? ROCKFALL_HONED_RANGE : ROCKFALL_RANGE) : square(player, pos);
        // Dig and Sow widens only the Hammer's square, never Rockfall.
        boolean soil = !fall && Duos.lit(player, Duo.DIG_AND_SOW, Perk.HAMMER);
        ItemStack pick = player.getMainHandItem();
        int broken = 0;
        swinging = true;
        try {
            for (BlockPos cell : cells) {
                // Stops with one use left. With max damage 250 and damage 249, the swing ends; an
                // undamageable tool never stops it.
                if (pick.isDamageableItem() && pick.getMaxDamage() - pick.getDamageValue() <= 1) break;
                BlockState was = level.getBlockState(cell);
                // The square spares placed blocks, as Rockfall does.
                if (!fall && (PlacedBlocks.isPlaced(level, cell)
                        || !was.is(Perks.STONE_TYPE) && !(soil && was.is(BlockTags.TURNS_INTO_FARMLAND)))) continue;
                // A refused break counts for nothing and does not end the swing.
                if (!player.gameMode.destroyBlock(cell)) continue;
                broken++;
                // Deed 1 counts generator outputs brought down by Rockfall.
                if (fall && Catalyst.isOutput(was)) Deeds.add(player, Perk.ROCKFALL, 1, 1);
                // Hammer deed 1 is kept per block kind, by registry id.
                if (!fall) Deeds.kind(player, Perk.HAMMER, 1, BuiltInRegistries.BLOCK.getKey(was.getBlock()).toString());
            }
        } finally {
            // Cleared in finally, so a failed break cannot leave every later swing off.
            swinging = false;
        }
        // Rockfall records its largest single fall, while the Hammer adds up every block it
        // breaks.
        if (fall) Deeds.atLeast(player, Perk.ROCKFALL, 0, broken);
        else Deeds.add(player, Perk.HAMMER, 0, broken);
    }

    /** The eight cells around {@code pos} in the plane facing the player: flat when looking up or down. */
    private static List<BlockPos> square(ServerPlayer player, BlockPos pos) {
        // A pitch past 45 degrees either way lays the square flat. Otherwise, looking along X, the
        // square stands in the Y-Z plane.
        Direction.Axis axis = Math.abs(player.getXRot()) > 45.0F ? Direction.Axis.Y : player.getDirection().getAxis();
        List<BlockPos> out = new ArrayList<>(8);
        for (int a = -1; a <= 1; a++) {
            for (int b = -1; b <= 1; b++) {
                // The centre is the mined block itself, which leaves eight cells.
                if (a == 0 && b == 0) continue;
                out.add(switch (axis) {
                    case X -> pos.offset(0, a, b);
                    case Y -> pos.offset(a, 0, b);
                    case Z -> pos.offset(a, b, 0);
                });
            }
        }
        return out;
    }

    /** The formed faces {@link RockfallRules#faces} picks around a mined face, nearest first. */
    private static List<BlockPos> rockfall(ServerLevel level, BlockPos hit, int range) {
        List<RockfallRules.Cell> formed = new ArrayList<>();
        Set<RockfallRules.Cell> placed = new HashSet<>();
        Set<RockfallRules.Cell> catalysts = new HashSet<>();
        // Range 2 checks 125 positions. Coordinates are copied into a Cell because betweenClosed
        // hands back one mutable position.
        for (BlockPos at : BlockPos.betweenClosed(hit.offset(-range, -range, -range), hit.offset(range, range, range))) {
            // Only positions GeneratorSpeed knows as formed count at all.
            if (!GeneratorSpeed.known(level, at)) continue;
            RockfallRules.Cell cell = new RockfallRules.Cell(at.getX(), at.getY(), at.getZ());
            formed.add(cell);
            if (PlacedBlocks.isPlaced(level, at)) placed.add(cell);
            // A formed block that feeds the face above it, such as a tuff copy, is a catalyst.
            if (Catalyst.isCatalystFace(level, at.above())) catalysts.add(cell);
        }
        // The order faces returns is kept through the conversion back to BlockPos.
        return RockfallRules.faces(formed, new RockfallRules.Cell(hit.getX(), hit.getY(), hit.getZ()), range,
                placed, catalysts).stream().map(c -> new BlockPos(c.x(), c.y(), c.z())).toList();
    }

    /** Whether stone broken now charges the Overdrive: not while the player's own burst runs. */
    public static boolean chargesFrom(ServerPlayer player) {
        // The player's own burst does not feed itself.
        return !Overdrive.running(player);
    }

    /** A removed generator face re-forms {@code ticks} from now rather than at the generator's pace. */
    public static void bringForward(ServerLevel level, BlockPos pos, int ticks) {
        MiningDig.due(level, pos, ticks);
    }

    /** Sends the player their Skyward range and the state of their Overdrive. */
    public static void send(ServerPlayer player) {
        // Fake players have no client, and a client without the channel is left alone.
        if (player instanceof FakePlayer || !ServerPlayNetworking.canSend(player, MiningPayload.TYPE)) return;
        // Sends the range and both Overdrive counts together, so the client's ring and range stay
        // in step in a single payload.
        ServerPlayNetworking.send(player, new MiningPayload(MiningBuild.skywardRange(player),
                Overdrive.left(player), Overdrive.total(player)));
    }
}
