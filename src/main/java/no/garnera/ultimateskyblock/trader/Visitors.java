package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ambition.RuleChanges;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.contract.Notices;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.network.VisitorPayload;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.PostObjects;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The visiting traders: the rota of personas, unlocks, summons, docking and
 * departure lines, and the client payload that describes the current visit.
 */
public final class Visitors {
    /** Custom-data flag that marks a plain paper as a wanted note. */
    public static final String WANTED_NOTE = "ultimateskyblock:wanted_note";
    public static final String SUMMONS = "ultimateskyblock:summons";
    /** Tick period of the idle unlock checks. */
    private static final int UNLOCK_EVERY = 100;

    /** Whether the trader is in a skyblock world. */
    public static boolean staysVisible(WanderingTrader trader) {
        return trader.level() instanceof ServerLevel level && SkyblockState.isSkyblock(level.getServer());
    }

    private Visitors() {}

    static void register() {
        Keystones.keystone(2, HitchingPost::stack);

        RuleChanges.TAMSIN_SELLS_RULE_ICE = true;

        PayloadTypeRegistry.clientboundPlay().register(VisitorPayload.TYPE, VisitorPayload.CODEC);
        // Deferred to the server thread so the join sync reads state there; -1 marks a plain sync.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> send(handler.player, -1)));
        VisitorCommands.register();
        VisNotes.register();
        Reputation.register();
    }

    // --- rota ---------------------------------------------------------

    public static Rota.Rules rules(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The patron only counts with regard enabled; the rounds charter swaps in its
        // own pedlar settings. Rules that don't fit the unlocked set fall back to the
        // patron-less form.
        Persona patron = cfg.regardEnabled
                ? Persona.byId(VisitorsState.peek(server).data().patron())
                : null;
        boolean season = Charters.active(server, "rounds");
        int every = season ? cfg.charterRoundsPedlarEvery : cfg.traderRotaPedlarEvery;
        int weight = season ? cfg.charterRoundsPedlarWeight : cfg.traderRotaPedlarWeight;
        Rota.Rules rules = new Rota.Rules(every, cfg.traderRotaSpecialEvery, weight,
                patron, cfg.patronEvery, cfg.patronOthersExtra);
        // When the patron form doesn't fit the unlocked personas, the same every and weight values
        // are reused without patron terms.
        if (!Rota.admissible(rules, TraderState.get(server).counters().unlocked())) {
            return new Rota.Rules(every, cfg.traderRotaSpecialEvery, weight);
        }
        return rules;
    }

    /** Unlocks a persona and replans the next visitor when nobody is docked. */
    public static boolean unlock(MinecraftServer server, Persona persona) {
        TraderState state = TraderState.get(server);
        if (state.unlocked(persona)) {
            return false;
        }
        Rota.Counters counters = state.counters().unlock(persona);
        // A new next visitor is only planned while nobody is docked; during a visit the queued
        // next one is kept. If planning yields null, the old next stays.
        Persona next = state.current() == null
                ? VisitorOrder.next(server, state, counters.atHome(Residents.housed(server)),
                        rules(server), server.overworld().getRandom().nextDouble())
                : state.next();
        // The third argument is passed as null here and in summon.
        state.setRota(counters, next != null ? next : state.next(), null);
        sync(server);
        return true;
    }

    /** The rota counters with the housed residents marked as at home. */
    static Rota.Counters counters(MinecraftServer server, TraderState state) {
        return state.counters().atHome(Residents.housed(server));
    }

    /**
     * Whether no visit can come right now: nobody is docked, some personas are
     * housed, and the rota has no one left to send.
     */
    public static boolean noVisits(MinecraftServer server) {
        TraderState state = TraderState.get(server);
        // All three must hold; an empty housed set never counts as no visits, even if the rota
        // returns nobody.
        return state.current() == null && !Residents.housed(server).isEmpty()
                && Rota.nextOrNone(counters(server, state), rules(server), 0.0) == null;
    }

    /** Replans the next visitor while nobody is docked. */
    static void rejoined(MinecraftServer server) {
        TraderState state = TraderState.get(server);
        if (state.current() != null) {
            return;
        }
        Persona next = VisitorOrder.next(server, state, counters(server, state), rules(server),
                server.overworld().getRandom().nextDouble());
        // Setting next only on change avoids touching the state when the plan is the same.
        if (next != null && next != state.next()) {
            state.setNext(next);
        }
        // A visit time already in the past is pushed out by the minimum gap.
        long now = server.overworld().getGameTime();
        // Only reschedules when there is someone to send.
        if (next != null && state.nextVisit() < now) {
            state.delayTo(now + SkyblockConfig.get().traderGapMinTicks);
        }
        sync(server);
    }

    public static boolean met(MinecraftServer server, Persona persona) {
        return met(TraderState.get(server).rota(), persona);
    }

    static boolean met(TraderState.RotaData rota, Persona persona) {
        return rota.met().contains(persona.id());
    }

    public static List<Persona> unlocked(MinecraftServer server) {
        List<Persona> out = new ArrayList<>();
        for (Persona persona : Persona.values()) {
            if (TraderState.get(server).unlocked(persona)) {
                out.add(persona);
            }
        }
        return out;
    }

    // --- summons and notes ---------------------------------------------------

    /**
     * Calls an unlocked, non-housed persona ahead of schedule. With nobody docked
     * the persona becomes next and is due after the summon delay.
     */
    public static boolean summon(MinecraftServer server, Persona persona) {
        TraderState state = TraderState.get(server);
        if (!state.unlocked(persona) || Residents.housed(server).contains(persona)) {
            return false;
        }
        Telemetry.note(server, "summons_used", persona.id(), null);
        Rota.Counters counters = state.counters().withSummoned(persona);
        // With someone docked the summon only updates the counters; the summoned persona doesn't
        // replace the queued next.
        state.setRota(counters, state.current() == null ? persona : state.next(), null);
        // Only an idle dock gets a fixed arrival time of now plus the summon delay.
        if (state.current() == null) {
            state.callBy(server.overworld().getGameTime()
                    + SkyblockConfig.get().summonTicks);
        }
        sync(server);
        return true;
    }

    public static void summonsPage(ServerPlayer player) {
        HitchingPost.summons(player);
    }

    /** Adds stamps to the balance; negative amounts are ignored. */
    public static void addStamps(MinecraftServer server, int stamps) {
        TraderState state = TraderState.get(server);
        // Negative amounts add nothing, so this can never lower the balance.
        state.setStamps(state.sinks().stamps() + Math.max(0, stamps));
    }

    /** Gives a wanted note, dropping it when the inventory is full. */
    public static void giveWantedNote(ServerPlayer player) {
        ItemStack note = wantedNote();
        // When add returns false the note is dropped at the player, so it is never lost.
        if (!player.getInventory().add(note)) {
            player.drop(note, false, Prediction.SERVER_ONLY);
        }
    }

    public static ItemStack wantedNote() {
        return new ItemStack(ModItems.WANTED_NOTE);
    }

    public static boolean isWantedNote(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Matches the mod's note item, or plain paper carrying the WANTED_NOTE custom-data flag
        // set to true.
        return stack.is(ModItems.WANTED_NOTE)
                || stack.is(Items.PAPER) && data != null
                        && data.copyTag().getBooleanOr(WANTED_NOTE, false);
    }

    static void tick(ServerLevel level, TraderState state) {
        MinecraftServer server = level.getServer();

        // Unlock checks run during the first 20 ticks of every 100.
        if (server.getTickCount() % UNLOCK_EVERY < UNLOCK_EVERY / 5) {
            joining(server, state);
        }

        long now = level.getGameTime();
        if (state.current() == null) {
            // The herald is skipped when no visit can come, so no toll or column appears for a
            // visit that won't happen.
            if (!noVisits(server)) {
                herald(server, state, now);
            }
            return;
        }

        // When the docked entity isn't loaded in this level the visit is still held, using the
        // post position as the dock.
        if (level.getEntity(state.current()) instanceof WanderingTrader trader) {
            hold(server, state, trader);
            Persona persona = state.visit().who();
            // The held item is not swapped while the trader is using an item, so its use animation
            // is not cut off.
            if (!trader.isUsingItem()) {
                ItemStack held = held(persona);
                // Compares by item only, so the slot is reset only when a different item is in
                // hand.
                if (!ItemStack.isSameItem(trader.getMainHandItem(), held)) {
                    trader.setItemSlot(EquipmentSlot.MAINHAND, held);
                    // Drop chance 0 keeps the trader from dropping the persona's item when it
                    // dies.
                    trader.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
                }
            }
        } else {
            hold(server, state, null);
        }
    }

    /** The idle unlock checks for Ness, Mira and Pell. */
    private static void joining(MinecraftServer server, TraderState state) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Ness: after a trade, once the team has enough void catches.
        if (!state.unlocked(Persona.NESS) && state.traded()
                && TeamState.get(server).counter("ultimateskyblock:void_catches") >= cfg.fishmongerUnlockCatches) {
            unlock(server, Persona.NESS);
        }
        // Mira: enough bestiary kinds known by the crew, or her camp is found.
        if (!state.unlocked(Persona.MIRA)
                && (kindsKnown(server) >= cfg.beastmongerUnlockKinds
                        || VisitorOrder.mirasCamp(server))) {
            unlock(server, Persona.MIRA);
        }
        // Pell: once the open tier reaches his tier.
        if (!state.unlocked(Persona.PELL)
                && TeamState.get(server).openTier() >= VisitorOrder.pellTier(server, cfg.tinkerUnlockTier)) {
            unlock(server, Persona.PELL);
        }
        VisitorOrder.tick(server, state);
    }

    /** Bestiary kinds the crew has reached rank 1 or higher in. */
    static int kindsKnown(MinecraftServer server) {
        int kinds = 0;
        for (String kind : BestiaryData.all().keySet()) {
            if (Elites.crewRank(server, kind) >= 1) {
                kinds++;
            }
        }
        return kinds;
    }

    /**
     * Within the herald window before the next visit (and while the run isn't
     * over), tolls the arrival once and shows the column at the post.
     */
    private static void herald(MinecraftServer server, TraderState state, long now) {
        long due = state.nextVisit();
        // Nothing happens before the herald window opens (due minus herald ticks) or once the run
        // is over.
        if (now < due - SkyblockConfig.get().traderHeraldTicks
                || TeamState.get(server).runOver()) {
            return;
        }
        ServerLevel dock = HitchingPost.level(server, state);
        if (dock == null) {
            return;
        }
        BlockPos post = state.post().pos();
        if (!state.rota().heralded()) {
            // The latch is set before the toll, so the arrival toll sounds only once per visit
            // while the column keeps showing each tick.
            state.markHeralded();   // the arrival toll fires once, then latches
            HitchingPost.toll(dock, post, HitchingPost.Toll.ARRIVAL);
        }
        HitchingPost.column(dock, post);
    }

    /**
     * Extends the visit by 20 ticks while no crew member is near the dock, up to
     * the overstay limit.
     */
    private static void hold(MinecraftServer server, TraderState state, @Nullable WanderingTrader trader) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Holding is capped at stay times (factor - 1); a factor of 1 or below gives 0, so no hold
        // happens. For example a stay of 2400 ticks with factor 1.5 allows up to 1200 held ticks.
        long most = (long) (stay(server) * Math.max(0, cfg.traderStayMaxFactor - 1));
        // Checks the next 20-tick step against the cap, so the held total never passes it.
        if (state.visit().held() + 20 > most) {
            return;
        }
        Vec3 dock = dock(server, state, trader);
        if (dock != null && !crewNear(server, dock, cfg.traderStayCrewRadius)) {
            // The visit and the trader's despawn delay grow by the same 20 ticks, keeping the
            // entity alive as long as the visit.
            state.hold(20);
            if (trader != null) {
                trader.setDespawnDelay(trader.getDespawnDelay() + 20);
            }
            return;
        }
    }

    /**
     * Where the visit waits: the hitching post when it has a level, otherwise the
     * trader's own position, or null without a trader.
     */
    private static @Nullable Vec3 dock(MinecraftServer server, TraderState state,
            @Nullable WanderingTrader trader) {
        // The post is used only when its level resolves; otherwise the trader's position is used.
        return state.post() != null && HitchingPost.level(server, state) != null
                ? Vec3.atCenterOf(state.post().pos())
                : trader == null ? null : trader.position();
    }

    /** Is any non-spectator player in the overworld within the radius? */
    static boolean crewNear(MinecraftServer server, Vec3 at, int radius) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isSpectator() && player.level() == server.overworld()
                    && player.position().distanceToSqr(at) <= (double) radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** How long a visit stands, with the tier bonus and charter effects. */
    static int stay(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return CharterEffects.stay(server,
                cfg.traderStayTicks + (Trader.tier(server) >= 2 ? cfg.traderStayBonusTicks : 0));
    }

    /** The item held in the main hand; empty when the id doesn't parse. */
    static ItemStack held(Persona persona) {
        Identifier id = Identifier.tryParse(persona.held());
        // An unparsable id gives an empty hand instead of throwing.
        return id == null ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(id));
    }

    /** Names the trader after the persona and gives it the persona's item. */
    static void dress(WanderingTrader trader, Persona persona) {
        trader.setCustomName(name(persona));
        trader.setItemSlot(EquipmentSlot.MAINHAND, held(persona));
        trader.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    public static Component name(Persona persona) {
        return Component.translatable("persona.ultimateskyblock." + persona.id());
    }

    /** A persona's line for an occasion, by variant index. */
    static Component voice(Persona persona, String occasion, int variant) {
        return Component.translatable("persona.ultimateskyblock." + persona.id() + "." + occasion + "." + variant);
    }

    /** A persona just docked. rare is the line for a rare offer it carries, if any. */
    static void arrived(ServerLevel level, WanderingTrader trader, TraderState state, Persona persona,
            @Nullable Component rare) {
        Timeline.note(level.getServer(), "visitor", persona.id(), null);
        MinecraftServer server = level.getServer();
        Arrival.fire(server, persona);
        PostObjects.onDock(level, persona.id());
        // The first meeting goes into the chronicle and may be announced.
        if (state.meet(persona)) {
            Chronicle.post(server, persona.id());
            if (SkyblockConfig.get().announceTrader) {
                MomentPayload.broadcast(server, MomentPayload.Rarity.RARE,
                        (persona == Persona.TAMSIN
                                ? Component.translatable("message.ultimateskyblock.trader_first")
                                : Component.translatable("message.ultimateskyblock.visitor_first",
                                        name(persona),
                                        Component.translatable("persona.ultimateskyblock." + persona.id() + ".title")))
                                .withStyle(ChatFormatting.GOLD));
            }
        }
        // Two arrival variants, index 0 or 1; with a rare offer the arrival line is wrapped
        // together with the rare line.
        Component line = rare == null ? voice(persona, "arrive", level.getRandom().nextInt(2))
                : Component.translatable("message.ultimateskyblock.visitor_rare",
                        voice(persona, "arrive", level.getRandom().nextInt(2)), rare);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Each player also hears how many offers they can fill.
            MutableComponent says = Component.translatable("message.ultimateskyblock.visitor_says", name(persona), line);
            // Counted per player, since each player's inventory decides which offers they can
            // fill.
            int fill = Wares.fillable(player, trader.getOffers());
            if (fill > 0) {
                // Singular key for exactly one fillable offer, plural key otherwise; nothing is
                // added at zero.
                says.append(" ").append(Component.translatable(fill == 1
                        ? "message.ultimateskyblock.visitor_buys_one" : "message.ultimateskyblock.visitor_buys", fill));
            }
            Overlay.send(player, says.withStyle(ChatFormatting.YELLOW));
            Hints.deed(player, "visitor_docked");
        }
        Notices.afterword(server, persona).ifPresent(after -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Queued so the afterword shows after the arrival line instead of replacing it.
                Overlay.sendQueued(player, Component.translatable(
                        "message.ultimateskyblock.visitor_says", name(persona), after).withStyle(ChatFormatting.YELLOW));
            }
        });
        sync(server);
    }

    /** How many of the trader's offers this player can fill. */
    public static int fillable(ServerPlayer player, WanderingTrader trader) {
        return Wares.fillable(player, trader.getOffers());
    }

    /** The farewell line, for players in the level within 48 blocks. */
    static void leaving(ServerLevel level, Persona persona, Vec3 at) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Strict less-than on squared distance: players exactly 48 blocks away don't hear the
            // farewell.
            if (player.level() == level && player.position().distanceToSqr(at) < 48.0 * 48.0) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.visitor_says",
                        name(persona), voice(persona, "leave", level.getRandom().nextInt(2)))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    // --- payload ------------------------------------------------------

    static void sync(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, -1);
        }
    }

    /** container: the open merchant menu's id, or -1 for a plain sync. */
    static void send(ServerPlayer player, int container) {
        MinecraftServer server = player.level().getServer();
        // Outside skyblock worlds no payload is sent.
        if (!SkyblockState.isSkyblock(server)) {
            return;
        }
        send(player, container, TraderState.get(server).visit());
    }

    private static void send(ServerPlayer player, int container, TraderState.Visit screen) {
        MinecraftServer server = player.level().getServer();
        // Also skipped for clients that didn't register the visitor payload.
        if (!SkyblockState.isSkyblock(server) || !ServerPlayNetworking.canSend(player, VisitorPayload.TYPE)) {
            return;
        }
        TraderState state = TraderState.get(server);
        boolean here = state.current() != null;
        long now = server.overworld().getGameTime();
        // Ticks until departure while docked, otherwise until the next visit.
        int ticks = (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                here ? state.depart() - now : state.nextVisit() - now));
        // The docked id is empty while nobody is docked; the hot offer and the kind string are
        // only filled for a menu send (container >= 0), otherwise -1 and empty.
        ServerPlayNetworking.send(player, new VisitorPayload(here ? state.visit().who().id() : "",
                state.next().id(), ticks, container, container >= 0 ? screen.hot() : -1,
                state.board().size(),
                container >= 0 && player.containerMenu instanceof MerchantMenu menu
                        ? kinds(screen, menu.getOffers().size()) : ""));
    }

    /** One kind letter per offer; later categories overwrite earlier ones. */
    static String kinds(TraderState.Visit visit, int offers) {
        // Every offer starts as 'g'; bounties, then rares, then lines are written over it, so a
        // line's letter wins over a rare's, and a rare's over a bounty's.
        char[] kinds = new char[offers];
        Arrays.fill(kinds, 'g');
        for (int index : visit.bounties()) {
            set(kinds, index, index == visit.hot() ? 'h' : 'b');
        }
        for (String index : visit.rares().keySet()) {
            set(kinds, Integer.parseInt(index), 'r');
        }
        for (Map.Entry<String, String> line : visit.lines().entrySet()) {
            String key = line.getValue();
            set(kinds, Integer.parseInt(line.getKey()),
                    key.startsWith("lost") ? 'l' : key.startsWith("charter") ? 'c'
                    : key.equals("note") ? 'n' : key.equals("fish") ? 'f'
                    : key.equals("trophy") ? 't'
                    : key.startsWith("animal") ? 'a' : 'g');
        }
        return new String(kinds);
    }

    private static void set(char[] kinds, int index, char kind) {
        // Indices outside the menu's offer count are skipped, so visit data longer than the open
        // menu can't throw.
        if (index >= 0 && index < kinds.length) {
            kinds[index] = kind;
        }
    }

    // --- persona interaction ---------------------

    /** Sneak-interact with a visitor; returns whether it was handled. */
    public static boolean interact(ServerPlayer player, WanderingTrader trader) {
        MinecraftServer server = player.level().getServer();
        Present present = SkyblockState.isSkyblock(server) && player.isSecondaryUseActive()
                ? Present.of(server, trader) : null;
        // Only sneak-use in a skyblock world with a present persona is considered; Ness counts as
        // handled only when not resident and the player has orders, Pell always quotes, and others
        // fall through to normal trading.
        return present != null && switch (present.persona()) {
            case NESS -> !present.resident() && HitchingPost.orders(player) > 0;
            case PELL -> {
                Tinker.quote(player, present);
                yield true;
            }
            default -> false;
        };
    }

    /** A merchant menu just opened: send the visit with the menu's id. */
    public static void opened(ServerPlayer player, WanderingTrader trader) {
        MinecraftServer server = player.level().getServer();
        Present present = SkyblockState.isSkyblock(server) ? Present.of(server, trader) : null;
        if (present == null || !(player.containerMenu instanceof MerchantMenu menu)) {
            return;
        }
        // Sends the visit with the menu's container id so the client gets the hot offer and the
        // kind letters.
        send(player, menu.containerId, present.visit(TraderState.get(server)));
        Hints.on(player, "trade_open_first");
        VisitorSounds.greeted(trader);
    }

    /** Pell's price for a fine item, or 0 when she doesn't buy it. */
    public static int pellFinePrice(ItemStack stack) {
        return Tinker.buysFine(stack) ? Tinker.finePrice(stack) : 0;
    }

    public static boolean isBossMaterial(ItemStack stack) {
        return BossLookup.material(stack);
    }

    static String who(UUID player) {
        return player.toString();
    }
}
