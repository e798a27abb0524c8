/*
 * Loads works orders from data-pack JSON and checks tally block windows against them. The first
 * time a full window meets an order's weighted hourly rate, its advancement is triggered; after
 * that, meeting the rate again counts repeats toward ribbons and reputation. load builds an
 * immutable, tier-sorted map and swaps it in whole on server start and on each data pack reload,
 * so evaluate and report always see one complete set. Repeat counts and the game time of the last
 * counted run are kept as team counters, whose key prefixes evaluate, repeat and report share.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.tally.TallyBlockEntity;
import no.garnera.ultimateskyblock.tally.TallyWindow;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Works order advancements, earned from tally block rates. */
public final class Works {
    /**
     * One works order: item ids mapped to weights, the weighted count per hour needed to meet it,
     * and a tier used only to sort the loaded orders.
     */
    public record Order(String id, Map<String, Integer> weights, int perHour, int tier) {
        public int weight(String item) {
            // Items the order does not list weigh 0, so they add nothing to its count.
            return weights.getOrDefault(item, 0);
        }

        /**
         * Builds the id "ultimateskyblock:works/<id>", which done looks up in the team's
         * advancement set.
         */
        public Identifier advancement() {
            return Identifier.fromNamespaceAndPath("ultimateskyblock", "works/" + id);
        }
    }

    /**
     * Replaced as a whole by load and never changed in place, so a reader sees either the old map
     * or the new one, never a half-filled one.
     */
    private static volatile Map<String, Order> orders = Map.of();

    private Works() {}

    public static void register() {
        // Tag-based weights are expanded when orders load, so a reload re-reads the files against
        // the current item tags.
        ServerLifecycleEvents.SERVER_STARTED.register(Works::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, ok) -> load(server));
    }

    /** Works only run on skyblock worlds. */
    public static boolean active(MinecraftServer server) {
        return SkyblockState.isSkyblock(server);
    }

    public static Map<String, Order> orders() {
        return orders;
    }

    public static boolean attended(ServerLevel level, BlockPos tally) {
        return attendant(level, tally) != null;
    }

    /** Nearest non-spectator within 48 blocks of the tally. */
    private static @Nullable ServerPlayer attendant(ServerLevel level, BlockPos tally) {
        Vec3 centre = Vec3.atCenterOf(tally);
        ServerPlayer nearest = null;
        // 2304 is 48 squared; comparing squared distances avoids a square root.
        double best = 2304.0;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceToSqr(centre);
            // With <=, a later player at exactly the same distance replaces an earlier one.
            if (!p.isSpectator() && d <= best) {
                nearest = p;
                best = d;
            }
        }
        return nearest;
    }

    /** On a full window, triggers every order whose rate is met, or counts a repeat if already earned. */
    public static void evaluate(ServerLevel level, BlockPos tally, TallyWindow window) {
        // A window that is not yet full, or has no attendant, awards nothing; report can still
        // show progress for it.
        if (!window.full()) return;
        ServerPlayer player = attendant(level, tally);
        if (player == null) return;
        TeamState team = TeamState.get(level.getServer());
        IslandProjects.measured(level.getServer(), window.totals());
        // Orders are visited in tier-then-id order, so several orders met in one window trigger in
        // that order.
        for (Order order : orders.values()) {
            if (!met(window, order)) continue;
            // The first success only stamps the repeat clock, so the first repeat must wait a full
            // repeat window after the advancement.
            if (!done(team, order)) {
                SkyTriggers.WORKS_ORDER.trigger(player, order.id());
                // Moves the repeat clock to the current game time.
                team.add(REPEAT_AT + order.id(), level.getGameTime() - team.counter(REPEAT_AT + order.id()));
            } else repeat(level, player, team, order);
        }
    }

    /**
     * Per-order counter prefixes; the order id is appended to form each team counter key.
     */
    private static final String REPEATS = "ultimateskyblock:works_repeats/";
    private static final String REPEAT_AT = "ultimateskyblock:works_repeat_at/";

    /** Counts a repeat of an earned order, at most once per repeat window and up to the configured cap. */
    private static void repeat(ServerLevel level, ServerPlayer player, TeamState team, Order order) {
        SkyblockConfig cfg = SkyblockConfig.get();
        long have = team.counter(REPEATS + order.id());
        long last = team.counter(REPEAT_AT + order.id());
        // Stops at the cap, or while fewer than worksRepeatWindowTicks have passed since the last
        // stamp; for example, with a window of 24000 ticks, a stamp at 10000 blocks repeats until
        // game time 34000.
        if (have >= cfg.worksRepeatMax || level.getGameTime() - last < cfg.worksRepeatWindowTicks) return;
        // Team counters are only added to, so adding the elapsed time moves the stamp to the
        // current game time.
        team.add(REPEAT_AT + order.id(), level.getGameTime() - last);
        long now = team.add(REPEATS + order.id(), 1);
        Reputation.earn(level.getServer(), cfg.worksRepeatReputation, Reputation.Source.WORKS, null);
        Component title = Component.translatable("advancements.ultimateskyblock.works." + order.id() + ".title");
        String ribbon = ribbon(now);
        // The ribbon is announced only on the repeat where it first changes; for example, now = 3
        // gives bronze against null at 2 and is announced, while now = 4 gives bronze against
        // bronze and only sends the personal repeat line.
        if (ribbon != null && !java.util.Objects.equals(ribbon(now - 1), ribbon)) {
            Component line = Component.translatable("message.ultimateskyblock.works_ribbon", title,
                    Component.translatable("works.ultimateskyblock.ribbon." + ribbon));
            // The ribbon line goes to every player online on the server, not only the attendant.
            for (ServerPlayer member : level.getServer().getPlayerList().getPlayers())
                Overlay.send(member, line.copy().withStyle(ChatFormatting.GOLD));
            // Reaching gold on the last order to hit the cap, with every loaded order at the cap,
            // awards the foreman feat.
            if ("gold".equals(ribbon) && orders.values().stream().allMatch(o -> team.counter(REPEATS + o.id()) >= cfg.worksRepeatMax))
                Feats.foreman(level.getServer());
        } else Overlay.send(player, Component.translatable("message.ultimateskyblock.works_repeat", title,
                now, cfg.worksRepeatMax, cfg.worksRepeatReputation));
    }

    static @Nullable String ribbon(long repeats) {
        int max = SkyblockConfig.get().worksRepeatMax;
        // Gold is tested first, so with a cap of 5, repeats 3 and 4 are bronze, 5 is gold, and
        // silver never appears.
        return repeats >= max ? "gold" : repeats >= 6 ? "silver" : repeats >= 3 ? "bronze" : null;
    }

    public static long repeats(TeamState team, String order) {
        return team.counter(REPEATS + order);
    }

    public static boolean met(TallyWindow window, Order order) {
        // completeCount is scaled by 6 to an hourly rate, matching the 12000-tick window report
        // counts down (six ten-minute windows per hour); for example, perHour 120 needs a weighted
        // count of at least 20.
        return window.full() && window.completeCount(order::weight) * 6L >= order.perHour();
    }

    public static boolean done(TeamState team, Order order) {
        // Reads the advancement set from team state rather than from the attendant, so a team
        // member can meet an order another member already earned and it counts as a repeat.
        return team.distinct("advancements").contains(order.advancement().toString());
    }

    /** Reports this window's top rates, each order's progress and any missed slots. */
    public static void report(ServerPlayer player, TallyBlockEntity tally) {
        // 48 is the same radius attendant uses to find a player.
        player.sendSystemMessage(Component.translatable("notes.ultimateskyblock.msg.tally", 48));
        TallyWindow window = tally.window();
        Map<String, Integer> totals = window.totals();
        int measured = window.measuredTicks();
        if (totals.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.ultimateskyblock.tally_empty", 48));
            missed(player, window);
            return;
        }
        List<Map.Entry<String, Integer>> top = new ArrayList<>(totals.entrySet());
        // Highest count first; equal counts fall back to item id order, so the listing is stable.
        top.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                .thenComparing(Map.Entry.comparingByKey()));
        MutableComponent list = Component.empty();
        // Lists at most three items, fewer if the window holds fewer.
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            Map.Entry<String, Integer> entry = top.get(i);
            if (i > 0) list.append(", ");
            list.append(Component.translatable("message.ultimateskyblock.tally_item",
                    Math.round(window.perHour(entry.getValue())), name(entry.getKey())));
        }
        player.sendSystemMessage(Component.translatable("message.ultimateskyblock.tally_rate", clock(measured), list));
        TeamState team = TeamState.get(player.level().getServer());
        for (Order order : orders.values()) {
            long count = 0;
            // Progress here weighs the raw totals, while met uses completeCount, so a shown rate
            // can differ from the one evaluate judges.
            for (Map.Entry<String, Integer> entry : totals.entrySet())
                count += (long) order.weight(entry.getKey()) * entry.getValue();
            // Orders that none of the window's items count toward are left out of the report.
            if (count == 0) continue;
            if (done(team, order)) {
                long have = team.counter(REPEATS + order.id());
                String ribbon = ribbon(have);
                player.sendSystemMessage(Component.translatable("message.ultimateskyblock.tally_repeats",
                        Component.translatable("advancements.ultimateskyblock.works." + order.id() + ".title"),
                        have, SkyblockConfig.get().worksRepeatMax,
                        ribbon == null ? Component.empty()
                                : Component.translatable("works.ultimateskyblock.ribbon." + ribbon)));
                continue;
            }
            Component title = Component.translatable("advancements.ultimateskyblock.works." + order.id() + ".title");
            // perHour scales the weighted count to an hourly figure; Math.round gives a whole
            // number to show.
            long rate = Math.round(window.perHour(count));
            // A window that is not full shows the time left until it is; for example, 4500
            // complete ticks gives clock(7500), which is "6:15".
            if (window.full()) player.sendSystemMessage(Component.translatable(
                    "message.ultimateskyblock.tally_order", title, rate, order.perHour()));
            else player.sendSystemMessage(Component.translatable("message.ultimateskyblock.tally_order_wait",
                    title, rate, order.perHour(), clock(12000 - window.completeTicks())));
        }
        missed(player, window);
    }

    private static void missed(ServerPlayer player, TallyWindow window) {
        if (window.missed() > 0) player.sendSystemMessage(Component.translatable(
                "message.ultimateskyblock.tally_missed", window.missed(), 48));
    }

    private static Component name(String serialised) {
        // The key must be a valid item id, since the name is looked up straight from the item
        // registry.
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(serialised));
        return Component.translatable(item.getDescriptionId());
    }

    static String clock(int ticks) {
        // Negative input clamps to 0:00; partial seconds are dropped, so 39 ticks shows as 0:01.
        int seconds = Math.max(0, ticks) / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static void load(MinecraftServer server) {
        Map<String, Order> loaded = new HashMap<>();
        String folder = "works_order/";
        // listResources covers every namespace, so files with the same path in two namespaces
        // yield the same id and only one is kept.
        server.getResourceManager().listResources("works_order", id -> id.getPath().endsWith(".json"))
                .forEach((file, resource) -> {
                    String path = file.getPath();
                    // Strips the folder and the extension; "works_order/iron.json" becomes "iron",
                    // and a subfolder path such as "works_order/a/b.json" becomes "a/b".
                    String id = path.substring(folder.length(), path.length() - ".json".length());
                    try (Reader reader = resource.openAsReader()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        Map<String, Integer> weights = new HashMap<>();
                        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("items").entrySet()) {
                            int weight = entry.getValue().getAsInt();
                            // A key starting with # names an item tag; each item in it gets the
                            // same weight, and an unknown tag adds nothing.
                            if (entry.getKey().startsWith("#")) {
                                TagKey<Item> tag = TagKey.create(Registries.ITEM,
                                        Identifier.parse(entry.getKey().substring(1)));
                                for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
                                    weights.put(BuiltInRegistries.ITEM.getKey(item.value()).toString(), weight);
                            } else weights.put(Identifier.parse(entry.getKey()).toString(), weight);
                        }
                        // A missing "items", "per_hour" or "tier" field, or a non-integer value,
                        // throws a RuntimeException; the catch then logs the file and skips only
                        // that order.
                        loaded.put(id, new Order(id, Map.copyOf(weights),
                                json.get("per_hour").getAsInt(), json.get("tier").getAsInt()));
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.error("Could not load works order {}", file, e);
                    }
                });
        // A LinkedHashMap keeps the tier-then-id order that evaluate and report iterate in.
        Map<String, Order> sorted = new java.util.LinkedHashMap<>();
        loaded.values().stream()
                .sorted(Comparator.comparingInt(Order::tier).thenComparing(Order::id))
                .forEach(order -> sorted.put(order.id(), order));
        orders = Collections.unmodifiableMap(sorted);
        UltimateSkyblock.LOGGER.info("Loaded {} works orders", sorted.size());
    }
}
