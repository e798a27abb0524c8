package no.garnera.ultimateskyblock.hall;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;

/**
 * The hall's map table: once the gallery is mended, a compass in hand and paper in the pack make an
 * islet map. Sneaking asks for the islet kinds whose bosses the team has killed, taking them in turn.
 */
public final class MapTable {
    private MapTable() {}

    /** TeamState distinct-list key holding the ids of bosses the team has killed. */
    public static final String KILLS = "hall_boss_kills";
    public enum Step { VANILLA, NEEDS_PAPER, ASK }

    /** Vanilla use unless the gallery is mended and a compass is in hand; then paper decides. */
    public static Step step(boolean mended, boolean compassInHand, boolean paperInPack) {
        // Without the mended gallery or a compass in hand it is vanilla use; otherwise paper in
        // the pack decides between asking and the hint.
        return !mended || !compassInHand ? Step.VANILLA : paperInPack ? Step.ASK : Step.NEEDS_PAPER;
    }

    /** Per player, the turn the next sneaking use starts from in the killed-kinds list. */
    private static final java.util.Map<java.util.UUID, Integer> TURN = new java.util.HashMap<>();

    public static void register() {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> TURN.clear());
        Bosses.listen((level, def, boss, contributors) -> TeamState.get(level.getServer())
                .addDistinct(KILLS, def.id()));
    }

    /** The distinct islet kinds among the given boss locations, sorted. */
    public static java.util.List<String> kinds(java.util.Collection<String> wheres) {
        // Only locations with the "islet:" prefix count, so other bosses never pick a map kind;
        // the sorted order keeps the turns stable.
        return wheres.stream().filter(w -> w.startsWith("islet:")).map(w -> w.substring("islet:".length()))
                .distinct().sorted().toList();
    }

    /** The kind for this turn, wrapping around the list; null when the list is empty. */
    public static String kindFor(java.util.List<String> kinds, int turn) {
        // floorMod wraps any turn: with three kinds, turn 4 picks index 1.
        return kinds.isEmpty() ? null : kinds.get(Math.floorMod(turn, kinds.size()));
    }

    /** Marker in the kill list showing that earlier islet boss kills were copied in from DropState. */
    private static final String BACKFILLED = "_backfilled";

    /** Copies islet boss kills recorded before the kill list existed, once per world. */
    static void backfill(net.minecraft.server.MinecraftServer server) {
        no.garnera.ultimateskyblock.team.TeamState team = no.garnera.ultimateskyblock.team.TeamState.get(server);
        // addDistinct returns false once the marker is there, so the copy runs only once per
        // world.
        if (!team.addDistinct(KILLS, BACKFILLED)) return;
        no.garnera.ultimateskyblock.boss.DropState drops = no.garnera.ultimateskyblock.boss.DropState.get(server);
        for (no.garnera.ultimateskyblock.boss.Bosses.Def def : no.garnera.ultimateskyblock.boss.Bosses.all())
            if (def.where().startsWith("islet:") && drops.killedByAnyone(def.id())) team.addDistinct(KILLS, def.id());
    }

    private static java.util.List<String> killedKinds(net.minecraft.server.MinecraftServer server) {
        backfill(server);
        java.util.List<String> wheres = new java.util.ArrayList<>();
        // Ids with no boss definition are skipped; the marker is among them.
        for (String id : no.garnera.ultimateskyblock.team.TeamState.peek(server).distinct(KILLS))
            no.garnera.ultimateskyblock.boss.Bosses.def(id).ifPresent(def -> wheres.add(def.where()));
        return kinds(wheres);
    }

    /** Where the map table stands, once the hall is placed. */
    public static java.util.Optional<net.minecraft.core.BlockPos> at(net.minecraft.server.MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        return data.placed() ? HallLayout.rewardCell(data, HallRewards.Effect.MAPS) : java.util.Optional.empty();
    }

    /** Tells every online player that the map reward is available. */
    static void mended(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tell(player);
        }
    }

    static void tell(ServerPlayer player) {
        Hints.onOwed(player, "hall_reward_maps");
    }

    public static boolean use(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos at) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        // Only on skyblock worlds with the hall switched on.
        if (!(no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)
                && no.garnera.ultimateskyblock.SkyblockConfig.get().hallEnabled
                && player.level() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        net.minecraft.world.entity.player.Inventory pack = player.getInventory();
        Step step = step(Hall.mended(server, "gallery"),
                player.getMainHandItem().is(net.minecraft.world.item.Items.COMPASS),
                pack.countItem(net.minecraft.world.item.Items.PAPER) > 0);
        if (step == Step.VANILLA) return false;
        if (step == Step.NEEDS_PAPER) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.map.paper"));
            return true;
        }
        net.minecraft.world.item.ItemStack map = net.minecraft.world.item.ItemStack.EMPTY;
        // Only a sneaking use asks for killed kinds; a plain use asks for any map.
        java.util.List<String> kinds = player.isShiftKeyDown() ? killedKinds(server) : java.util.List.of();
        int turn = TURN.getOrDefault(player.getUUID(), 0);
        // Try each killed kind once, starting at this player's turn; the next use starts after the one made.
        for (int tried = 0; tried < kinds.size() && map.isEmpty(); tried++) {
            map = no.garnera.ultimateskyblock.lore.IsletMaps.map(level, at, kindFor(kinds, turn + tried));
            // The next use starts one past the kind that gave a map; a kind that gives no map is
            // tried without moving the turn.
            if (!map.isEmpty()) TURN.put(player.getUUID(), turn + tried + 1);
        }
        // No killed kinds, or no sneaking, means a map of any kind.
        if (kinds.isEmpty()) map = no.garnera.ultimateskyblock.lore.IsletMaps.map(level, at, null);
        if (map.isEmpty()) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.map.none"));
            // A failed attempt costs no compass or paper.
            HallRewards.note(server, HallRewards.Effect.MAPS, "none", player);
            return true;
        }
        // One compass and one paper are used up only after a map was made.
        player.getMainHandItem().shrink(1);
        for (int slot = 0; slot < pack.getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = pack.getItem(slot);
            if (stack.is(net.minecraft.world.item.Items.PAPER)) { stack.shrink(1); break; }
        }
        // With a full pack the map drops at the player's feet and is not lost.
        if (!pack.add(map)) player.drop(map, false, net.minecraft.util.Prediction.SERVER_ONLY);
        Signals.emitTo(player, at, Signals.Tier.NOTABLE, Signals.cue("hall.map"));
        Hints.deed(player, "islet_map_made");
        HallRewards.note(server, HallRewards.Effect.MAPS, "made", player);
        return true;
    }
}
