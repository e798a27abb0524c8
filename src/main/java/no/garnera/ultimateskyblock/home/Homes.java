/*
 * Runs the visitor-homes feature on the server: it decides when a persona asks for a home, queues
 * a Lodging Card delivery, and turns a card used on a bed or work station into a claimed home
 * after a room scan and an optional reputation charge. Event hooks registered in register drive
 * it: block use claims, chunk loads re-attach room watches, player joins re-run asking, and a
 * once-a-second tick puts out doorway lights. Persistent home records live in VisitorsState. The
 * static maps (last refusal reasons, watches, cached bounds) only live for one server run and are
 * cleared by forget when a server starts and when it stops. Watch callbacks land in changed, which
 * flips homes between claimed and vacant.
 */
package no.garnera.ultimateskyblock.home;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hall.AlcoveStands;
import no.garnera.ultimateskyblock.place.RoomCheck;
import no.garnera.ultimateskyblock.place.RoomWatch;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.Arrival;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.MapCards;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.trader.Residents;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.VisLook;
import no.garnera.ultimateskyblock.trader.VisPerf;
import no.garnera.ultimateskyblock.trader.VisTelemetry;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.trader.VisitorsState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Visitor homes: visitors ask for a home, a Lodging Card is delivered,
 * and using it on a bed claims the room around it. Claimed rooms are
 * watched and lose or regain their home as they change.
 */
public final class Homes {

    /** Persona id carried by a Lodging Card. */
    public static final DataComponentType<String> LODGING = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "lodging"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .build());

    /**
     * Prefix for every translation key built here, e.g. KEY + "taken" gives
     * "home.ultimateskyblock.taken".
     */
    private static final String KEY = "home.ultimateskyblock.";
    /**
     * Horizontal search radius around a clicked station or a bed. Both bedFor and jobCell scan a
     * box 13 wide, 13 deep and 5 tall (two blocks below to two above).
     */
    private static final int BED_REACH = 6;
    /**
     * Reason names of each player's last NOT_VALID claim, keyed by player UUID. Only a refusal
     * overwrites an entry; a successful claim leaves the old entry in place until forget.
     */
    private static final Map<UUID, List<String>> LAST = new HashMap<>();
    /** Room watches per persona id. */
    private static final Map<String, RoomWatch.Watch> WATCHES = new HashMap<>();
    /** Last valid room bounds per persona id. */
    private static final Map<String, BoundingBox> BOUNDS = new HashMap<>();
    /** Tick offset within each second at which the homes work runs. */
    private static final int HOMES_PHASE = 13;

    /**
     * Static holder with no instances.
     */
    private Homes() {
    }

    /**
     * Must run once during mod setup, since it registers the helper modules and every event hook
     * the feature relies on.
     */
    public static void register() {
        HomeBenefits.register();
        Residents.register();
        HomeWaymarks.register();
        Comfort.register();
        VisLook.register();
        Arrival.listen(Homes::onArrival);
        // Using a Lodging Card on a block tries to claim a home.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only a non-spectating server player whose main hand holds a card stack tagged with
            // LODGING gets past here. Everything else falls through to PASS so vanilla block use
            // goes ahead.
            if (player instanceof ServerPlayer sp && !sp.isSpectator()
                    && level instanceof ServerLevel
                    && player.getMainHandItem().has(LODGING)) {
                // claim returns null only when the card carries no known persona id, and then the
                // event still passes.
                var verdict = claim(sp, hit.getBlockPos());
                if (verdict != null) {
                    for (var line : verdict.lines()) {
                        Overlay.sendQueued(sp, line);
                    }
                    // SUCCESS ends the interaction, so the bed is not slept in and the station
                    // does not open while the claim's lines are queued to the player.
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });
        // Attach the room watch when a home's bed chunk loads.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, fresh) -> {
            // Watches are attached only for overworld chunks and only while the feature gate is
            // open.
            var server = level.getServer();
            if (level.dimension() != Level.OVERWORLD || !active(server)) {
                return;
            }
            // Early exit keeps chunk loading cheap on worlds with no homes recorded.
            var homes = VisitorsState.peek(server).data().homes();
            if (homes.isEmpty()) {
                return;
            }
            Features.guard("homes", () -> {
                for (var persona : Persona.values()) {
                    var home = homes.get(persona.id());
                    if (home == null) {
                        continue;
                    }
                    // The chunk test shifts block coordinates right by 4, which floors correctly
                    // for negatives: x = -1 maps to chunk -1 and x = 16 to chunk 1, matching
                    // chunk.getPos().
                    var bed = pos(home.bed());
                    if (ChunkPos.pack(bed.getX() >> 4, bed.getZ() >> 4) == chunk.getPos().pack()) {
                        watch(level, persona, bed);
                    }
                }
            });
        });
        // The check is handed to server.execute rather than run inline in the join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> check(server)));
        // Once a second, at a fixed offset.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs when tickCount % 20 == 13, i.e. on ticks 13, 33, 53 and so on: once per 20-tick
            // second at a fixed offset.
            if (server.getTickCount() % 20 == HOMES_PHASE) {
                Features.guard("homes", () -> VisPerf.timed("homes.tick", () -> tick(server)));
            }
        });
        // Drop cached state between server runs.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> forget());
        // Clearing on both start and stop means a second world loaded in the same process never
        // sees watches or reasons from the first.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> forget());
    }

    /**
     * Drops only in-memory caches. Persistent home data in VisitorsState is untouched, and watches
     * come back as bed chunks load.
     */
    private static void forget() {
        LAST.clear();
        HomeLines.forget();
        HomeWaymarks.forget();
        Comfort.forget();
        WATCHES.clear();
        BOUNDS.clear();
    }

    /**
     * True when no room watch is held, e.g. before any bed chunk has loaded or after forget.
     */
    public static boolean isInert() {
        return WATCHES.isEmpty();
    }

    // === GATES ===

    /** One gate shared by every homes consumer. */
    public static boolean active(MinecraftServer server) {
        // All three conditions must hold: the config switch, the "homes" feature flag and a
        // skyblock world.
        return SkyblockConfig.get().homesEnabled
                && Features.flag("homes")
                && SkyblockState.isSkyblock(server);
    }

    /**
     * Empty when the persona has never been given a home record, whether claimed or vacant.
     */
    public static Optional<VisitorsData.Home> home(MinecraftServer server, Persona persona) {
        return Optional.ofNullable(VisitorsState.peek(server).data().homes().get(persona.id()));
    }

    /** True while the persona's home is claimed. */
    public static boolean housed(MinecraftServer server, Persona persona) {
        // A vacant record still exists but counts as not housed.
        return home(server, persona).map(VisitorsData.Home::claimed).orElse(false);
    }

    /** Room bounds from the latest watch verdict, or the last recorded ones. */
    public static @Nullable BoundingBox bounds(Persona persona) {
        // A settled watch verdict wins over the cache. An invalid verdict yields null even when
        // older bounds are cached in BOUNDS.
        var held = verdict(persona);
        if (held != null && held.isVerdict()) {
            return held.valid() ? held.bounds() : null;
        }
        // Falls back to the bounds recorded at move-in or by the last valid change, while no watch
        // or no settled verdict is available.
        return BOUNDS.get(persona.id());
    }

    /** Latest result of the persona's room watch, if any. */
    static RoomCheck.@Nullable Result verdict(Persona persona) {
        // Null when no watch is attached for the persona.
        var watch = WATCHES.get(persona.id());
        return watch == null ? null : watch.last();
    }

    /** Whether the persona has asked for a home. */
    public static boolean asked(MinecraftServer server, Persona persona) {
        // The asked list also holds "said:<id>" markers, but contains matches whole strings, so
        // those never count as the persona having asked.
        return VisitorsState.peek(server).data().asked().contains(persona.id());
    }

    /**
     * The dimension stored in the reference is ignored; callers use the result in the overworld.
     */
    public static BlockPos pos(VisitorsData.PosRef ref) {
        return new BlockPos(ref.x(), ref.y(), ref.z());
    }

    /**
     * Stores the dimension id as text together with the coordinates.
     */
    static VisitorsData.PosRef ref(ServerLevel level, BlockPos pos) {
        return new VisitorsData.PosRef(level.dimension().identifier().toString(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /** Reason codes of the player's last refused claim. */
    public static List<String> lastReasons(ServerPlayer player) {
        // Empty list when the player has never been refused.
        return LAST.getOrDefault(player.getUUID(), List.of());
    }

    /** Claimed homes at or above the homely comfort level, capped; zero while inactive. */
    public static int comfortHooks(MinecraftServer server) {
        // A closed gate contributes nothing, whatever is stored.
        if (!active(server)) {
            return 0;
        }
        var cfg = SkyblockConfig.get();
        // Only claimed homes with comfort at or above comfortHomely count. Vacant homes are
        // skipped even if their comfort is high.
        var homely = VisitorsState.peek(server).data().homes().values().stream()
                .filter(home -> home.claimed() && home.comfort() >= cfg.comfortHomely).count();
        // Caps the count, e.g. 5 homely homes with comfortHookMax 3 gives 3.
        return (int) Math.min(homely, cfg.comfortHookMax);
    }

    // === ASKING ===

    public static void check(MinecraftServer server) {
        // Gives every persona a chance to ask; ask itself skips those who already asked or have a
        // home.
        if (!active(server)) {
            return;
        }
        Features.guard("homes", () -> {
            for (var persona : Persona.values()) {
                ask(server, persona);
            }
        });
    }

    /**
     * Called through the Arrival listener registered in register, each time a persona arrives.
     */
    public static void onArrival(MinecraftServer server, Persona persona) {
        if (!active(server)) {
            return;
        }
        Features.guard("homes", () -> {
            ask(server, persona);
            // The request is announced once per persona while no home exists.
            var said = "said:" + persona.id();
            // Announces only when the persona has asked, has no home record, and no "said:" marker
            // exists yet. The marker makes the chat line a one-time event per persona.
            if (!asked(server, persona) || home(server, persona).isPresent()
                    || VisitorsState.peek(server).data().asked().contains(said)) {
                return;
            }
            // The marker is stored before the message goes out, so a repeat arrival in the same
            // session sees it at once.
            VisitorsState.get(server).update(data -> {
                var asked = new ArrayList<>(data.asked());
                asked.add(said);
                return data.withAsked(asked);
            });
            // Sent to every online player, not only to one.
            var line = Component.translatable(KEY + "ask." + persona.id())
                    .withStyle(ChatFormatting.YELLOW);
            for (var online : server.getPlayerList().getPlayers()) {
                Overlay.sendQueued(online, line);
            }
        });
    }

    /** Counts a trade with the persona, then checks whether they ask. */
    public static void countTrade(MinecraftServer server, @Nullable Persona persona) {
        // A trade with no persona or while inactive is neither counted nor used to trigger asking.
        if (persona == null || !active(server)) {
            return;
        }
        Features.guard("homes", () -> {
            // Copies the map and merges +1, so a first trade with a persona starts at 1.
            VisitorsState.get(server).update(data -> {
                var trades = new HashMap<>(data.trades());
                trades.merge(persona.id(), 1, Integer::sum);
                return data.withTrades(trades);
            });
            // Asking is re-evaluated right after the count grows, so the trade that crosses the
            // threshold triggers the request.
            ask(server, persona);
        });
    }

    /**
     * An ask happens at most once per persona: the early return stops it once the persona's id is
     * in the asked list or a home exists.
     */
    private static void ask(MinecraftServer server, Persona persona) {
        var config = SkyblockConfig.get();
        var data = VisitorsState.peek(server).data();
        if (data.asked().contains(persona.id()) || data.homes().containsKey(persona.id())) {
            return;
        }
        var trader = TraderState.get(server);
        // Visits are how many times the persona's id appears in the trader rota history.
        var visits = (int) trader.rota().history().stream().filter(id -> id.equals(persona.id())).count();
        var asks = data.trades().getOrDefault(persona.id(), 0);
        // The persona's ordinal indexes the homeAskTiers config array, so that array needs an
        // entry for every persona.
        if (!HomeRules.mayAsk(Trader.tier(server), visits, asks,
                config.homeAskTiers[persona.ordinal()], config.homeAskVisits,
                config.homeAskTrades, trader.unlocked(persona), false, false)) {
            return;
        }
        // Marking the persona as asked comes before the card is queued, so a re-entrant check
        // cannot queue a second card.
        VisitorsState.get(server).update(state -> {
            var asked = new ArrayList<>(state.asked());
            asked.add(persona.id());
            return state.withAsked(asked);
        });
        // Capitalises the first letter for the delivery label, e.g. "smith" becomes "Smith".
        var nice = persona.id().substring(0, 1).toUpperCase(Locale.ROOT)
                + persona.id().substring(1);
        Deliveries.queue(server, "lodging/" + persona.id(), "Lodging Card (" + nice + ")",
                List.of(card(persona)));
        // Telemetry, hints and the marker follow the delivery; none of them affects the outcome.
        Telemetry.note(server, "homes_asked", persona.id(), null);
        for (var player : server.getPlayerList().getPlayers()) {
            Hints.on(player, "visitor_asks_home");
        }
        Telemetry.marker(server, "homes", null);
    }

    /** Translated persona name. */
    public static Component name(Persona persona) {
        return Component.translatable("persona.ultimateskyblock." + persona.id());
    }

    /** A Lodging Card for the persona. */
    public static ItemStack card(Persona persona) {
        // The LODGING component holds the persona id that claim later reads back.
        var card = new ItemStack(ModItems.LODGING_CARD);
        // A stack without this component is not treated as a card by the use-block hook.
        card.set(LODGING, persona.id());
        card.set(DataComponents.ITEM_NAME,
                Component.translatable(KEY + "card", name(persona)));
        return card;
    }

    /** Row offering a replacement card while the persona still has no home. */
    public static List<PageButton> wareButtons(MinecraftServer server, Persona persona) {
        // The replacement row is offered only in the same window in which giveCard would succeed.
        if (!active(server) || !asked(server, persona) || home(server, persona).isPresent()) {
            return List.of();
        }
        return List.of(Pages.row(Component.translatable(KEY + "card.again"),
                Component.translatable(KEY + "card.again.tip"),
                "skyblock visitors card " + persona.id()));
    }

    /**
     * Command-style result: 1 when a card was handed out, 0 when refused (unknown id, inactive,
     * not asked, or home already recorded).
     */
    public static int giveCard(ServerPlayer player, String id) {
        var persona = Persona.byId(id);
        var server = player.level().getServer();
        if (persona == null || !active(server) || !asked(server, persona)
                || home(server, persona).isPresent()) {
            return 0;
        }
        var card = card(persona);
        // A full inventory does not lose the card; it is dropped at the player.
        if (!player.getInventory().add(card)) {
            player.drop(card, false, Prediction.SERVER_ONLY);
        }
        return 1;
    }

    // === CLAIMING ===

    /** Outcome of using a card, with the lines shown to the player. */
    public record Claim(Outcome outcome, List<Component> lines) {
    }

    /**
     * Claim outcomes. The switch in claimAt and the early returns in claim produce all of them
     * except REFIT, which none of this code produces.
     */
    public enum Outcome { MOVED_IN, REFIT, NOT_VALID, UNCHECKED, TAKEN, SHORT, WRONG_PLACE, NO_BED, OFF }

    /** Uses the held Lodging Card on the clicked block; null when no card is held. */
    public static @Nullable Claim claim(ServerPlayer player, BlockPos clicked) {
        // Reads the card from the main hand each time rather than taking it as a parameter.
        var server = player.level().getServer();
        var held = player.getMainHandItem();
        // An unknown id gives null, which the use-block hook treats as "not a card".
        var persona = held.has(LODGING) ? Persona.byId(held.get(LODGING)) : null;
        if (persona == null) {
            return null;
        }
        SkyblockConfig.get();
        // The checks run in order (gate, dimension, bed, alcove), and the first failure decides
        // the outcome shown.
        if (!active(server)) {
            return new Claim(Outcome.OFF, List.of(Component.translatable(KEY + "off")));
        }
        var level = player.level();
        if (level.dimension() != Level.OVERWORLD) {
            return new Claim(Outcome.WRONG_PLACE, List.of(Component.translatable(KEY + "overworld")));
        }
        // Clicking a bed uses it directly; clicking the persona's work station searches for the
        // nearest bed.
        var bed = bedFor(level, clicked, persona);
        if (bed == null) {
            return new Claim(Outcome.NO_BED, List.of(Component.translatable(KEY + "use_on_bed", name(persona))));
        }
        // Alcove beds get a stand prepared, settled on move-in and undone otherwise.
        BlockPos alcoveGrace = null;
        // An alcove held by a different lodger refuses the claim before any room scan or stand
        // preparation.
        if (AlcoveStands.inAlcove(level, bed)) {
            var lodger = AlcoveStands.lodger(level, bed);
            if (lodger != null && lodger != persona) {
                return new Claim(Outcome.TAKEN, List.of(Component.translatable(KEY + "alcove_taken", name(lodger))));
            }
            // prepare may yield no position, and then there is nothing to settle or undo.
            alcoveGrace = AlcoveStands.prepare(level, bed, persona).orElse(null);
        }
        // Runs the room scan and payment with any alcove stand already in place.
        var claim = claimAt(player, held, persona, bed);
        // Every outcome other than MOVED_IN undoes the prepared stand, including a null result
        // from claimAt.
        if (alcoveGrace != null) {
            if (claim != null && claim.outcome() == Outcome.MOVED_IN) {
                AlcoveStands.settle(level, alcoveGrace, persona);
            } else {
                AlcoveStands.undo(level, alcoveGrace);
            }
        }
        return claim;
    }

    /**
     * Returns null only for a decision the switch does not list.
     */
    private static @Nullable Claim claimAt(ServerPlayer player, ItemStack held, Persona persona, BlockPos bed) {
        var server = player.level().getServer();
        var config = SkyblockConfig.get();
        var level = player.level();
        // Scans the room around the bed for this persona's requirements before anything else is
        // decided.
        var room = Rooms.scan(level, bed, persona);

        var data = VisitorsState.peek(server).data();
        var has = data.homes().get(persona.id());
        // Moving in is free while the persona's record is vacant or when re-claiming the same bed.
        // Moving a claimed home to a different bed costs money.
        var free = has != null && (!has.claimed() || pos(has.bed()).equals(bed));
        // E.g. a claimed home elsewhere with homeMoveInCosts[ordinal] = 40 gives price 40;
        // first-time claims have has == null, so free is false and they are charged too.
        var price = free ? 0 : config.homeMoveInCosts[persona.ordinal()];

        // HomeRules.decide weighs the scan, whether the bed sits in another resident's room, the
        // price and spare reputation.
        var decision = HomeRules.decide(room.valid(), room.isVerdict(),
                takenByOther(level, data, persona, bed), price, Reputation.spare(server));
        return switch (decision) {
            case UNCHECKED -> new Claim(Outcome.UNCHECKED, List.of(Component.translatable(KEY + "unchecked")));
            case NOT_VALID -> {
                var reasons = reasons(room, persona);
                // Stores the raw enum names for later lookup through lastReasons, separate from
                // the translated lines.
                LAST.put(player.getUUID(), room.reasons().stream().map(Enum::name).toList());
                Cues.emit(level, bed, "MINOR", "home.invalid");
                List<Component> lines = new ArrayList<>();
                // Only the first reason is shown, and a "more" line reports the rest as a count,
                // e.g. 3 reasons give the first plus "2 more".
                lines.add(reasons.isEmpty() ? Component.empty() : reasons.getFirst());
                // Shows just the first reason plus a count of the rest.
                if (reasons.size() > 1) {
                    lines.add(Component.translatable(KEY + "more", reasons.size() - 1)
                            .withStyle(ChatFormatting.GRAY));
                }
                yield new Claim(Outcome.NOT_VALID, lines);
            }
            case TAKEN -> new Claim(Outcome.TAKEN, List.of(Component.translatable(KEY + "taken")));
            case SHORT -> new Claim(Outcome.SHORT,
                    List.of(Component.translatable(KEY + "short", price - Reputation.spare(server))));
            case OK -> {
                // Payment can still fail here even after decide allowed it. That refusal reports
                // the full price, whereas a SHORT decision reports only the gap between price and
                // spare.
                if (price > 0 && !Reputation.spend(server, price, "move_in:" + persona.id(), player)) {
                    yield new Claim(Outcome.SHORT, List.of(Component.translatable(KEY + "short", price)));
                }
                // The home is recorded before the card is used up, so a failure while recording
                // leaves the card in hand.
                record(server, level, persona, bed, has, room);
                // Creative players keep their card.
                if (!player.isCreative()) {
                    held.shrink(1);
                }
                Cues.emit(level, bed, "MAJOR", "home.moved_in");
                Telemetry.note(server, "homes_housed", persona.id(), player);
                Hints.deed(player, "home_valid");
                VisTelemetry.housed(server, player);
                yield new Claim(Outcome.MOVED_IN,
                        List.of(Component.translatable(KEY + "moved_in", name(persona))
                                .withStyle(ChatFormatting.GREEN)));
            }
            // Any other decision gives null, which claim passes on.
            default -> null;
        };
    }

    /**
     * Builds the translated reason lines in the same order as result.reasons(), so an index into
     * one matches the other.
     */
    private static List<Component> reasons(RoomCheck.Result result, Persona persona) {
        // A missing job block is named as the persona's own work station.
        var lines = new ArrayList<>(RoomCheck.explain(result, Rooms.spec(persona)));
        // Only when the first missing block is the persona's job block is the generic wording
        // swapped for the station name.
        if (!result.missing().isEmpty() && result.missing().getFirst().equals(Rooms.jobs(persona))) {
            var at = result.reasons().indexOf(RoomCheck.Reason.MISSING_BLOCK);
            // Guards the index, since explain may return fewer lines than there are reasons.
            if (at >= 0 && at < lines.size()) {
                lines.set(at, Component.translatable("room.ultimateskyblock.reason.missing_block",
                        Component.translatable("home.ultimateskyblock.job." + persona.id())));
            }
        }
        return lines;
    }

    /** The clicked bed itself, or the nearest bed around the clicked work station. */
    private static @Nullable BlockPos bedFor(ServerLevel level, BlockPos clicked, Persona persona) {
        // A bed clicked directly is returned as-is, even if it is only the foot half.
        var onTile = level.getBlockState(clicked);
        if (onTile.is(BlockTags.BEDS)) {
            return clicked;
        }
        // Any block that is neither a bed nor this persona's job block yields null, and claim
        // reports NO_BED.
        if (!onTile.is(Rooms.jobs(persona))) {
            return null;
        }
        // Tracks the closest bed by squared distance.
        BlockPos best = null;
        var bestD = Double.MAX_VALUE;
        // The scan is centred on the clicked block, within two blocks up and down.
        for (var p : BlockPos.betweenClosed(clicked.offset(-BED_REACH, -2, -BED_REACH),
                clicked.offset(BED_REACH, 2, BED_REACH))) {
            // Strict less-than keeps the earlier bed in iteration order on a tie. immutable() is
            // needed because betweenClosed reuses one mutable position.
            if (level.getBlockState(p).is(BlockTags.BEDS) && p.distSqr(clicked) < bestD) {
                best = p.immutable();
                bestD = p.distSqr(clicked);
            }
        }
        return best;
    }

    /** Whether the bed lies inside another persona's valid, claimed room. */
    private static boolean takenByOther(ServerLevel level, VisitorsData data, Persona persona, BlockPos bed) {
        // Each other persona's claimed home is rescanned live, so cost grows with the number of
        // homes.
        for (var entry : data.homes().entrySet()) {
            var other = Persona.byId(entry.getKey());
            if (other == null || other == persona || !entry.getValue().claimed()) {
                continue;
            }
            // Rescans the other room now rather than trusting cached bounds.
            var theirs = Rooms.scan(level, pos(entry.getValue().bed()), other);
            if (theirs.isVerdict() && theirs.valid() && theirs.bounds() != null
                    && theirs.bounds().isInside(bed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the new home and then syncs everything that depends on it: bounds cache, map cards,
     * watch, waymarks, comfort and residents.
     */
    private static void record(MinecraftServer server, ServerLevel level, Persona persona, BlockPos bed,
            VisitorsData.@Nullable Home previous, RoomCheck.Result room) {
        var biome = Biomes.group(level, bed);
        // Counts moves, starting at 1 for a first home.
        var moves = previous == null ? 1 : previous.moves() + 1;
        // Copies earlier unreachable lights so they are not forgotten.
        var strays = new ArrayList<>(previous == null ? List.<VisitorsData.PosRef>of() : previous.strays());
        // The old home's light goes out; one that cannot be reached is kept as a stray.
        if (previous != null && previous.lit() > 0 && !putOut(level, previous.door())) {
            strays.add(previous.door());
        }
        // Comfort starts at 0 and the state is "claimed". Resident and back values carry over from
        // the previous record, or "" and 0 for a first home.
        var home = new VisitorsData.Home(ref(level, bed), ref(level, jobCell(level, bed, persona)),
                "claimed", biome, 0, moves).withStrays(strays)
                .withResident(previous == null ? "" : previous.resident())
                .withBack(previous == null ? 0 : previous.back());
        // Light the doorway until the day ends.
        var door = doorCell(level, room);
        // A room with no air cell next to a door gets no light and no expiry.
        if (door != null) {
            home = home.withLight(ref(level, door), dayEnd(level));
            level.setBlock(door, Blocks.LIGHT.defaultBlockState(), Block.UPDATE_ALL);
        }
        // A final copy is needed for the lambda below, since home was reassigned.
        var recorded = home;
        // The record is written before watch and the sync calls, so they read the new home.
        VisitorsState.get(server).update(data -> data.withHome(persona.id(), recorded));
        // Caches the bounds from this scan until a watch verdict takes over.
        BOUNDS.put(persona.id(), room.bounds());
        MapCards.warm(level, pos(recorded.job()));
        // Re-attaches the watch only when the bed differs from the current anchor.
        watch(level, persona, bed);
        HomeWaymarks.sync(server);
        Comfort.refresh(server, persona);
        // Residents learn of the move after the home is recorded.
        Residents.moved(server, persona, previous != null && !pos(previous.bed()).equals(bed));
    }

    /** Game time at which the current day ends. */
    private static long dayEnd(ServerLevel level) {
        // E.g. overworld clock 30000: floorMod gives 6000, so the light expires 18000 ticks after
        // the current game time. floorMod keeps a negative clock in range too.
        return level.getGameTime() + 24000L
                - Math.floorMod(level.getServer().overworld().getOverworldClockTime(), 24000L);
    }

    /**
     * The interior air cell beside a door with the lowest packed
     * position, or null when the room has none.
     */
    static @Nullable BlockPos doorCell(ServerLevel level, RoomCheck.Result room) {
        // Picks the lowest asLong so the same room always yields the same cell, whatever order
        // interior() returns.
        BlockPos best = null;
        // Walks every interior cell, so the cost follows room size.
        for (var cell : room.interior()) {
            // The side check runs only for air cells that would beat the current best.
            if (level.getBlockState(cell).isAir()
                    && (best == null || cell.asLong() < best.asLong())) {
                // Only the four horizontal neighbours count; a door above or below does not
                // qualify.
                for (var side : Direction.Plane.HORIZONTAL) {
                    if (level.getBlockState(cell.relative(side)).is(RoomCheck.DOORS)) {
                        best = cell.immutable();
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Removes a recorded light block. False when its chunk is not
     * loaded, so it can be retried later.
     */
    private static boolean putOut(ServerLevel level, VisitorsData.PosRef cell) {
        // An empty reference has nothing to remove and counts as done.
        if (cell.none()) {
            return true;
        }
        var door = pos(cell);
        // An unloaded chunk is not loaded here. Returning false tells the caller to keep the
        // position.
        if (!level.isLoaded(door)) {
            return false;
        }
        // Only a light block is removed, so anything the player built there stays.
        if (level.getBlockState(door).is(Blocks.LIGHT)) {
            level.setBlock(door, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return true;
    }

    /**
     * Puts out lights whose time has passed (or all of them while
     * homes are inactive) and stray lights, then ticks waymarks and
     * residents.
     */
    public static void tick(MinecraftServer server) {
        // Unlike the other entry points, this only needs a skyblock world. Lights still go out
        // while the feature is switched off.
        if (!SkyblockState.isSkyblock(server)) {
            return;
        }
        // With no home records there are no lights to put out, and Residents.tick is skipped as
        // well.
        var homes = VisitorsState.peek(server).data().homes();
        if (homes.isEmpty()) {
            return;
        }
        // Reads the gate once per tick, not once per persona.
        var on = active(server);
        // The timer covers the light work and the waymark tick but not the residents tick.
        try (Perf.Timer timer = Perf.time("homes.light")) {
            var overworld = server.overworld();
            for (var persona : Persona.values()) {
                var home = homes.get(persona.id());
                if (home == null) {
                    continue;
                }
                var next = home;
                // lit holds the game time at which the light expires, and 0 means unlit. The light
                // clears at that time or at once when inactive, and only if putOut succeeded.
                if (home.lit() > 0 && (!on || overworld.getGameTime() >= home.lit())
                        && putOut(overworld, home.door())) {
                    next = next.withLight(VisitorsData.PosRef.NONE, 0);
                }
                // Strays that are still unreachable stay in the list; removed ones drop out.
                if (!home.strays().isEmpty()) {
                    next = next.withStrays(home.strays().stream()
                            .filter(cell -> !putOut(overworld, cell)).toList());
                }
                // Writes only when the record changed, so an idle second causes no state update.
                if (!next.equals(home)) {
                    var done = next;
                    VisitorsState.get(server).update(data -> data.withHome(persona.id(), done));
                }
            }
            // Waymarks tick only while active; residents tick either way.
            if (on) {
                HomeWaymarks.tick(server);
            }
        }
        // Runs after every light update of this second.
        Residents.tick(server);
    }

    /** The station cell a resident works from: found, or the bed. */
    static BlockPos jobCell(ServerLevel level, BlockPos bed, Persona persona) {
        // Takes the first job block in iteration order, not the nearest, within the same box
        // bedFor uses.
        for (var p : BlockPos.betweenClosed(bed.offset(-BED_REACH, -2, -BED_REACH),
                bed.offset(BED_REACH, 2, BED_REACH))) {
            if (level.getBlockState(p).is(Rooms.jobs(persona))) {
                return p.immutable();
            }
        }
        // Without a station nearby, the bed itself stands in as the work cell.
        return bed;
    }

    /**
     * Holds at most one watch per persona, anchored on its bed.
     */
    private static void watch(ServerLevel level, Persona persona, BlockPos bed) {
        // An existing watch on the same bed is kept.
        var existing = WATCHES.get(persona.id());
        if (existing != null && existing.anchor().equals(bed)) {
            return;
        }
        // Removes the old watch before creating a new one, so one persona never has two callbacks
        // running.
        Rooms.unwatch(existing);
        WATCHES.remove(persona.id());
        // The callback routes each result into changed for this persona.
        var handle = Rooms.watch(level, bed, persona,
                result -> Features.guard("homes", () -> changed(level.getServer(), persona, result)));
        // A null handle means no watch is stored, and bounds then falls back to BOUNDS.
        if (handle != null) {
            WATCHES.put(persona.id(), handle);
        }
    }

    /** A fresh result landed for a watched room. */
    static void changed(MinecraftServer server, Persona persona, RoomCheck.Result result) {
        // A result with no verdict yet is ignored entirely, so cached bounds stay as they were.
        if (!result.isVerdict()) {
            return;
        }
        // Bounds are cached on every verdict, even when the claimed state does not change.
        if (result.valid()) {
            BOUNDS.put(persona.id(), result.bounds());
        } else {
            BOUNDS.remove(persona.id());
        }
        // A watch without a home record is pointless, so it is detached and dropped.
        var home = home(server, persona);
        if (home.isEmpty()) {
            Rooms.unwatch(WATCHES.remove(persona.id()));
            return;
        }
        // Home beds are read and cued in the overworld.
        var level = server.overworld();
        var bed = pos(home.get().bed());
        // Only a change between claimed and vacant is acted on.
        var refit = result.valid() && !home.get().claimed();
        // Vacant and now valid: the home is reclaimed free of charge. Claimed and now invalid: it
        // goes vacant. Anything else stops here, so waymarks, comfort and residents are untouched.
        if (refit) {
            VisitorsState.get(server).update(data -> data.withHome(persona.id(),
                    data.homes().get(persona.id()).withState("claimed")));
            Cues.emit(level, bed, "NOTABLE", "home.valid");
            Telemetry.note(server, "homes_refit", persona.id(), null);
        } else if (!result.valid() && home.get().claimed()) {
            VisitorsState.get(server).update(data -> data.withHome(persona.id(),
                    data.homes().get(persona.id()).withState("vacant")));
            Cues.emit(level, bed, "MINOR", "home.invalid");
            Telemetry.note(server, "homes_vacant", persona.id(), null);
        } else {
            return;
        }
        // Runs only after a flip between claimed and vacant.
        HomeWaymarks.sync(server);
        Comfort.refresh(server, persona);
        // A refit tells residents the home is back at the same bed; a vacancy tells them it was
        // lost.
        if (refit) {
            Residents.moved(server, persona, false);
        } else {
            Residents.homeLost(server, persona);
        }
    }

    /** Rescans the persona's home room now and refreshes its comfort. */
    public static void recheck(MinecraftServer server, Persona persona) {
        // Does nothing for a persona without a home record.
        home(server, persona).ifPresent(home -> {
            // A synchronous scan fed through changed. Comfort is refreshed again afterwards
            // because changed only refreshes it on a state flip.
            changed(server, persona, Rooms.scan(server.overworld(), pos(home.bed()), persona));
            Comfort.refresh(server, persona);
        });
    }

}
