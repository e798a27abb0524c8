package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The daily take: once per day, at dawn or on a tick when a take is due, the hall's
 * chest is emptied of whatever the unfinished bundles want, crediting it through
 * {@link HandIn}. A hall without a chest at its spot gets one here.
 */
public final class HallChest {
    private HallChest() {}

    /**
     * Static flags are shared by every server in the JVM and are not reset between gametests.
     */
    private static boolean auto = true;

    /** Gametests drive the take by hand and need the automatic takes to stand still. */
    public static void autoForTest(boolean value) {
        auto = value;
    }

    /** Takes at dawn, unless automatic takes are off. */
    private static void dawn(MinecraftServer server) {
        if (auto) {
            take(server);
        }
    }

    /** Lets a gametest act as if the chest's chunk were unloaded. */
    private static boolean unloaded;

    public static void unloadedForTest(boolean value) {
        unloaded = value;
    }

    public static void register() {
        no.garnera.ultimateskyblock.hall.HallRepair.onDawn(HallChest::dawn);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Checks once a second (every 20 ticks), offset to tick 11 of each second.
            if (server.getTickCount() % 20 != 11 || !auto
                    || !no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)) {
                return;
            }
            // A placed hall: settle the day owed, if one is owed.
            if (HallState.peek(server).data().placed() && due(server)) {
                no.garnera.ultimateskyblock.core.Features.guard("hall", () -> {
                    try (no.garnera.ultimateskyblock.core.Perf.Timer timer =
                            no.garnera.ultimateskyblock.core.Perf.time("hall.tick")) {
                        take(server);
                    }
                });
            }
        });
    }

    /** Whether a take is still owed this day. */
    public static boolean due(MinecraftServer server) {
        // Stamped as day + 1 so the default zero never reads as day zero already taken; for day 0
        // the stamp is 1.
        return HallState.peek(server).data().run().taken() != HandIn.today(server) + 1L;
    }

    /**
     * Takes the chest's stock once on a day that has not been taken, stamping the day as
     * {@code today + 1} so day zero is a real day. Returns whether the day was settled.
     */
    public static boolean take(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        if (!no.garnera.ultimateskyblock.SkyblockConfig.get().hallEnabled || !data.placed()
                || data.newer() || !due(server)) {
            return false;
        }
        ServerLevel level = server.overworld();
        var chestPos = HallLayout.hallChest(data);
        // Returns before stamping, so the take stays owed until the chunk loads.
        if (unloaded || !level.isLoaded(chestPos)) {
            // The chest's chunk is unloaded; do not stamp the day (keep the take for when it loads).
            return false;
        }
        long day = HandIn.today(server);
        // The day is stamped before the chest is looked at, so a missing, blocked or empty chest
        // still uses up the day.
        HallState.get(server).update(d -> d.withRun(r -> r.withTaken(day + 1L)));

        var chest = container(level, chestPos);
        if (chest == null) {
            // No chest there: place one if the spot is empty.
            if (!level.getBlockState(chestPos).isAir()) {
                return true; // something else holds the spot
            }
            level.setBlock(chestPos,
                Blocks.CHEST.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.ChestBlock.FACING,
                        HallLayout.facing(data, Direction.SOUTH)),
                Block.UPDATE_ALL);
            return true;
        }

        List<DawnTakeRules.Stack> stacks = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) {
                // slots maps each index into stacks back to its chest slot, since empty slots are
                // skipped.
                stacks.add(new DawnTakeRules.Stack(HandIn.offered(stack), stack.getCount()));
                slots.add(i);
            }
        }
        if (stacks.isEmpty()) {
            return true; // an empty chest still settled the day; nothing to report
        }

        List<DawnTakeRules.Take> takes = DawnTakeRules.plan(stacks,
            unfinished(server, data), data.counts(), data.claimed(), data.bests(), day);
        Map<String, Integer> taken = new java.util.LinkedHashMap<>();
        // One sample stack per offered item, so the message can use the item's own name.
        Map<String, ItemStack> named = new java.util.LinkedHashMap<>();
        int items = 0;
        for (DawnTakeRules.Take take : takes) {
            // Stacks are shrunk in place, so several takes from one slot see its remaining count.
            ItemStack stack = chest.getItem(slots.get(take.slotIndex()));
            HallData.Bundle bundle = no.garnera.ultimateskyblock.hall.HallKeys.phased(
                HallCatalog.bundle(take.bundle()));
            HallData.Slot slot = bundle.slots().stream()
                .filter(s -> s.id().equals(take.slot())).findFirst().orElseThrow();
            String item = stacks.get(take.slotIndex()).offered().item();
            // Only the first stack of an item is kept for its name, copied at count one before the
            // shrink.
            named.putIfAbsent(item, stack.copyWithCount(1));
            taken.merge(item, take.items(), Integer::sum);
            stack.shrink(take.items());
            items += take.items();
            HandIn.credit(server, take.bundle(), slot, take.units(), take.items(), item, null);
        }
        // The plan may take nothing at all; then no telemetry, cue or message is sent.
        if (items == 0) {
            return true; // nothing was taken, but the day is still stamped
        }
        chest.setChanged();
        no.garnera.ultimateskyblock.run.Telemetry.note(server, "hall_take",
            items + ":" + taken.size(), null);
        no.garnera.ultimateskyblock.trader.Cues.emit(level, chestPos,
            "NOTABLE", "hall.take");
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isAlive() && player.level() == level
                    && chestPos.distSqr(player.blockPosition()) <= 48.0 * 48.0) {
                taken.forEach((item, count) -> no.garnera.ultimateskyblock.ui.Overlay.sendQueued(
                    player, Component.translatable("hall.ultimateskyblock.took",
                        count, plural(named.get(item).getHoverName().getString(), count))));
            }
        }
        return true;
    }

    /** The active bundles not yet done, in room order. */
    private static List<HallData.Bundle> unfinished(MinecraftServer server, HallStateData data) {
        List<HallData.Bundle> order = new ArrayList<>();
        for (String roomId : HallCatalog.ROOM_IDS) {
            for (String id : Hall.activeBundles(server, HallCatalog.room(roomId))) {
                HallData.Bundle bundle = no.garnera.ultimateskyblock.hall.HallKeys
                    .phased(HallCatalog.bundle(id));
                // Bundle completion uses the phased bundle, the same form the take plan credits
                // against.
                if (!HallRules.bundleDone(bundle, data.countsOf(id), data.bests())) {
                    order.add(bundle);
                }
            }
        }
        return order;
    }

    /** The hall chest as a container, or null when the block there is not a chest. */
    static net.minecraft.world.Container container(ServerLevel level, net.minecraft.core.BlockPos chestPos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(chestPos);
        return state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock chest
            ? net.minecraft.world.level.block.ChestBlock.getContainer(chest, state, level, chestPos, true)
            : null;
    }

    /** The name in lower case, with an s added for counts other than one unless it already ends in s. */
    static String plural(String name, int count) {
        String word = name.toLowerCase(java.util.Locale.ROOT);
        // A count of zero also gets the plural.
        return count == 1 || word.endsWith("s") ? word : word + "s";
    }

    /**
     * The chest's look-at: up to three of the item slots the unfinished bundles still
     * want, read live from the ledger, and whether more are wanted.
     */
    public static List<no.garnera.ultimateskyblock.ui.LookLine> lines(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        MinecraftServer server = level.getServer();
        HallStateData data = HallState.peek(server).data();
        if (!data.placed() || !level.getBlockState(pos).is(Blocks.CHEST) || !isHallChest(level, data, pos)) {
            return List.of();
        }
        List<Component> wanted = new ArrayList<>();
        boolean more = false;
        for (HallData.Bundle bundle : unfinished(server, data)) {
            for (HallData.Slot slot : bundle.slots()) {
                // Plain item slots only: islet, event and calendar slots are not items.
                boolean item = slot.islet() == null && slot.event().isEmpty() && slot.calendar().isEmpty();
                if (item && data.count(bundle.id(), slot.id()) < slot.count()) {
                    // Once three are listed, further wanted slots only switch the line to the
                    // "wants more" wording.
                    if (wanted.size() < PREVIEW) {
                        wanted.add(Component.translatable(
                            "hall.ultimateskyblock.slot." + bundle.id() + "." + slot.id()));
                    } else {
                        more = true;
                    }
                }
            }
        }
        Component what = Component.empty();
        for (int i = 0; i < wanted.size(); i++) {
            // Nests each new entry into the running list, left to right.
            what = i == 0 ? wanted.get(0) : Component.translatable(
                "hall.ultimateskyblock.chest.list", what, wanted.get(i));
        }
        return List.of(no.garnera.ultimateskyblock.ui.LookLine.of(wanted.isEmpty()
            ? Component.translatable("hall.ultimateskyblock.chest.nothing")
            : Component.translatable(more ? "hall.ultimateskyblock.chest.wants_more"
                : "hall.ultimateskyblock.chest.wants", what)));
    }

    private static final int PREVIEW = 3;

    /** True when {@code pos} is any half of the hall's chest: a double chest's partner shows the same line. */
    private static boolean isHallChest(ServerLevel level, HallStateData data,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.core.BlockPos chestPos = HallLayout.hallChest(data);
        if (pos.equals(chestPos)) {
            return true;
        }
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(chestPos);
        // The partner half counts only while the spot holds a double chest joined toward pos.
        return state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
            && state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                != net.minecraft.world.level.block.state.properties.ChestType.SINGLE
            && pos.equals(chestPos.relative(
                net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state)));
    }
}
