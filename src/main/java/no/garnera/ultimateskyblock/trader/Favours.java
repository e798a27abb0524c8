package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.Squalls;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Favours bought with reputation, and the favours page of the visitors book. The price arithmetic is
 * {@link FavourRules}; this class checks the terms, charges through {@link Reputation#spend} and answers refusals.
 */
public final class Favours {

    private static final String KEY = "favour.ultimateskyblock.";
    /** "Near the post" for SQUALL's entry condition. */
    private static final double NEAR = 8.0D;

    private Favours() {
    }

    // ───────── price — FavourRules makes the arithmetic; this only reads the repeat count ─────────

    public static int price(final int base, final int repeats, final int percent) {
        return FavourRules.price(base, repeats, percent);
    }

    public static int priceNow(final TraderState state, final Favour favour) {
        return price(favour.price(), state.visit().favourTaken(favour.id()),
                SkyblockConfig.get().favourRepeatPercent);
    }

    /** {@link #priceNow} with the repeat count read from {@link #visitFor}. */
    private static int priceNow(final MinecraftServer server, final TraderState state, final Favour favour) {
        return price(favour.price(), visitFor(server, state, favour).favourTaken(favour.id()),
                SkyblockConfig.get().favourRepeatPercent);
    }

    /**
     * Whose visit a favour acts on: for RUG_AGAIN the present Tamsin's own visit when she is there, otherwise the
     * current visit.
     */
    private static TraderState.Visit visitFor(final MinecraftServer server, final TraderState state,
            final Favour favour) {
        // Only RUG_AGAIN looks up Tamsin. Every other favour, and RUG_AGAIN with her absent, reads
        // the current visit.
        Present stander = favour == Favour.RUG_AGAIN ? Present.find(server, Persona.TAMSIN) : null;
        return stander != null ? stander.visit(state) : state.visit();
    }

    // ───────── the sale ─────────

    /**
     * Buy a favour: the refusal key, or {@code null} once it's done. The terms and the purse are checked before the
     * charge, so a refusal never costs.
     */
    public static @Nullable String use(final ServerPlayer player, final Favour favour) {
        return use(player, favour, Persona.TAMSIN);
    }

    /** {@link #use}, aimed: {@code who} is the visitor SEND_FOR sends for; the other favours ignore it. */
    public static @Nullable String use(final ServerPlayer player, final Favour favour, final Persona who) {
        MinecraftServer server = player.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.favoursEnabled || !SkyblockState.isSkyblock(server)) {
            return KEY + "off";
        }
        TraderState state = TraderState.get(server);

        // The repeat count is read before this purchase is recorded. Both the price and the
        // "favours_repeat" note use the count from before the sale, so the first purchase logs no
        // repeat.
        int repeats = visitFor(server, state, favour).favourTaken(favour.id());
        if (!FavourRules.mayTake(repeats, cfg.favourRepeatPercent)) {
            return KEY + "once";
        }
        String refusal = condition(server, state, favour, who, player);
        if (refusal != null) {
            return refusal;
        }

        int price = priceNow(server, state, favour);
        // The price is checked before the effect runs, so a purse that is already short never
        // starts an effect.
        if (!Reputation.canSpend(server, price)) {
            return KEY + "short";
        }

        // The effect runs before the charge. A refusal from POST_NOW or SEND_FOR therefore returns
        // here and costs nothing.
        refusal = effect(server, state, favour, who, player);
        if (refusal != null) {
            return refusal;
        }
        if (!Reputation.spend(server, price, favour.id(), player)) {
            return KEY + "short";
        }
        // RUG_AGAIN's repeat is recorded on the present Tamsin's own visit.
        Present shelf = favour == Favour.RUG_AGAIN ? Present.find(server, Persona.TAMSIN) : null;
        if (shelf != null) {
            shelf.setVisit(state, shelf.visit(state).withFavour(favour.id()));
        } else {
            state.setVisit(state.visit().withFavour(favour.id()));
        }
        VisTelemetry.favour(server, favour.id(), player);
        if (repeats > 0) {
            Telemetry.note(server, "favours_repeat", favour.id() + ":" + repeats, player);
        }

        // Without a post, the cue is emitted at the buyer's position.
        BlockPos at = state.post() != null ? state.post().pos() : player.blockPosition();
        Cues.emit(player.level(), at, "NOTABLE", "favour.spent");
        Overlay.send(player, Component.translatable(KEY + favour.id() + ".done")
                .withStyle(ChatFormatting.GREEN));
        Visitors.sync(server);
        return null;
    }

    /** Entry conditions per favour: the refusal key, or {@code null} when the favour may be taken. */
    private static @Nullable String condition(final MinecraftServer server, final TraderState state,
            final Favour favour, final Persona who, final ServerPlayer player) {
        WanderingTrader trader = docked(server, state);
        switch (favour) {
            case RUG_AGAIN -> {
                // Only with Tamsin present, after a trade, and once every rare on the rug has come back.
                Present pair = Present.find(server, Persona.TAMSIN);
                TraderState.Visit seen = pair == null ? state.visit() : pair.visit(state);
                // An empty rug is never owed. Every rare on the rug must appear as a key in rares,
                // and the keys are the rare numbers as decimal strings.
                boolean owed = !seen.rug().isEmpty() && seen.rug().stream()
                        .allMatch(rare -> seen.rares().containsKey(Integer.toString(rare)));
                // This covers all three conditions. With no Tamsin present the visit is still read
                // above, but the favour is refused regardless.
                if (pair == null || !state.traded() || !owed) {
                    return KEY + "rug_again.needs";
                }
            }
            case POST_NOW -> {
                // POST_NOW is refused up front once the board is at capacity. effect can still
                // refuse if posting fails.
                if (state.board().size() >= Board.size(server)) {
                    return KEY + "post_now.full";
                }
            }
            case SEND_FOR -> {
                // A visitor can be sent for only if unlocked. Nobody else may already be summoned,
                // and the visitor must not already be housed.
                if (!state.unlocked(who) || state.counters().summoned() != null
                        || Residents.housed(server).contains(who)) {
                    return KEY + "send_for.needs";
                }
            }
            case SQUALL -> {
                ServerLevel level = HitchingPost.level(server, state);
                // This compares squared distance against NEAR squared to avoid a square root: 8
                // blocks gives 64. The player must be in the post's level, and a missing level
                // refuses first.
                if (level == null || player.level() != level
                        || player.distanceToSqr(Vec3.atCenterOf(state.post().pos())) > NEAR * NEAR) {
                    return KEY + "squall.needs";
                }
                // Only one squall may be open at the post at a time.
                if (Squalls.at(level, state.post().pos()) != null) {
                    return KEY + "squall.already";
                }
            }
            case STAY -> {
                if (trader == null) {
                    return KEY + "stay.needs";
                }
            }
            default -> {
            }
        }
        return null;
    }

    /** Puts the effect in train; a non-null is the refusal that stops the spend. */
    private static @Nullable String effect(final MinecraftServer server, final TraderState state,
            final Favour favour, final Persona who, final ServerPlayer player) {
        switch (favour) {
            case POST_NOW -> {
                if (!Board.postNow(server.overworld(), state,
                        state.current() != null ? state.visit().who() : Persona.TAMSIN)) {
                    return KEY + "post_now.full";
                }
            }
            case STAY -> {
                long ticks = SkyblockConfig.get().favourStayTicks;
                // The hold is recorded on the state even when no live trader is found to extend.
                state.hold(ticks);
                WanderingTrader trader = docked(server, state);
                if (trader != null) {
                    // Adding a long tick count to the current delay could go past the int range.
                    // The sum is capped at Integer.MAX_VALUE before the cast so it can't wrap to a
                    // negative delay.
                    trader.setDespawnDelay((int) Math.min(Integer.MAX_VALUE, trader.getDespawnDelay() + ticks));
                }
            }
            case RUG_AGAIN -> Pedlar.relay(Present.find(server, Persona.TAMSIN), server.overworld(), state);
            case SEND_FOR -> {
                if (!Visitors.summon(server, who)) {
                    return KEY + "send_for.needs";
                }
            }
            case SQUALL -> Squalls.open(HitchingPost.level(server, state), state.post().pos(), player.getUUID());
            default -> {
            }
        }
        return null;
    }

    /** The live trader if docked in any level, else {@code null}. */
    private static @Nullable WanderingTrader docked(final MinecraftServer server, final TraderState state) {
        // With no current trader the levels are not scanned at all.
        if (state.current() == null) {
            return null;
        }
        // Every level is searched, because the trader may be docked outside the overworld.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(state.current()) instanceof WanderingTrader trader) {
                return trader;
            }
        }
        return null;
    }

    // ───────── the page ─────────

    /** The favours page: standing lines, favour rows, then patron and quarrel rows. */
    static Notes.@Nullable Note pageNote(final ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        Reputation.Status status = Reputation.status(server);
        TraderState state = TraderState.get(server);

        List<PageBlock> body = new ArrayList<>();
        body.add(Pages.line(Component.translatable("standing.ultimateskyblock.line", status.tier(), status.spare())
                .withStyle(ChatFormatting.AQUA)));
        // A negative next means there is no further tier, so the line is left out. The second
        // argument is how much is still needed to reach it.
        if (status.next() >= 0) {
            body.add(Pages.line(Component.translatable("standing.ultimateskyblock.next", status.next(),
                    status.next() - status.total()).withStyle(ChatFormatting.GRAY)));
        }
        // The solo hint is shown only at tier 0 with nobody else, quoting the first threshold.
        if (status.tier() == 0 && Reputation.alone(server)) {
            body.add(Pages.line(Component.translatable("standing.ultimateskyblock.solo",
                    Reputation.thresholds(server)[0]).withStyle(ChatFormatting.GRAY)));
        }

        List<PageButton> guts = new ArrayList<>();
        if (cfg.favoursEnabled) {
            for (Favour favour : Favour.values()) {
                Component tip = Component.translatable(KEY + favour.id() + ".tip");
                // The row shows the same price use would charge now, including the repeat markup.
                int price = priceNow(server, state, favour);
                // RUG_AGAIN reads the present Tamsin's repeat count.
                boolean again = FavourRules.mayTake(visitFor(server, state, favour).favourTaken(favour.id()),
                        cfg.favourRepeatPercent);
                if (favour == Favour.SEND_FOR) {
                    // The one favour that aims: a row per unlocked visitor, priced the same.
                    for (Persona who : Visitors.unlocked(server)) {
                        // The "once" key takes precedence over the favour's own condition. It is
                        // checked with the same repeat rule that use applies.
                        String why = !again ? KEY + "once" : condition(server, state, favour, who, player);
                        guts.add(row(Component.translatable(KEY + "send_for.row",
                                Visitors.name(who), price), tip, why, price, status.spare(),
                                "skyblock visitors favour send_for " + who.id()));
                    }
                } else {
                    // The other favours ignore the target, so Tamsin is passed only to fill the
                    // parameter.
                    String why = !again ? KEY + "once" : condition(server, state, favour, Persona.TAMSIN, player);
                    guts.add(row(Component.translatable(KEY + favour.id(), price), tip,
                            why, price, status.spare(),
                            "skyblock visitors favour " + favour.id()));
                }
            }
        }
        if (cfg.regardEnabled) {
            // The current patron, then a row per unlocked visitor of rank 1 or more to choose instead.
            Persona patron = Patron.current(server);
            guts.add(Pages.row(Component.translatable("regard.ultimateskyblock.patron.row",
                    patron == null ? Component.translatable("regard.ultimateskyblock.patron.none")
                            : Visitors.name(patron)),
                    Component.translatable("regard.ultimateskyblock.patron.tip", cfg.patronEvery), null));
            for (Persona who : Visitors.unlocked(server)) {
                // The current patron is not offered again. Only visitors of rank 1 or more can be
                // chosen.
                if (who != patron && Regard.rank(server, who) >= 1) {
                    guts.add(Pages.row(Component.translatable("regard.ultimateskyblock.patron.choose",
                            Visitors.name(who)), null, "skyblock visitors patron " + who.id()));
                }
            }
            // The clear row appears only when there is a patron to clear.
            if (patron != null) {
                guts.add(Pages.row(Component.translatable("regard.ultimateskyblock.patron.clear"), null,
                        "skyblock visitors patron none"));
            }
        }
        if (cfg.regardEnabled) {
            // A row per side of each open quarrel, except the side already given; greyed when the purse can't pay.
            for (int number : Quarrels.openNumbers(server)) {
                QuarrelRules.Def def = Quarrels.def(number);
                VisitorsData.Quarrel said = VisitorsState.peek(server).data().quarrels().get(Integer.toString(number));
                Component room = Component.translatable("quarrel.ultimateskyblock." + number + ".title");
                for (QuarrelRules.Side side : List.of(def.a(), def.b())) {
                    // The side already given is skipped. Once a word is given, the remaining side
                    // is worded as a flip to that visitor.
                    if (said != null && said.latest().equals(side.persona())) {
                        continue;
                    }
                    Persona who = Persona.byId(side.persona());
                    Component label = said == null
                            ? Component.translatable("quarrel.ultimateskyblock." + number
                                    + (side == def.a() ? ".a" : ".b"))
                            : Component.translatable("quarrel.ultimateskyblock.flip", Visitors.name(who));
                    // Quarrel numbers start at 1, so costs are indexed from number - 1. Quarrel 1
                    // costs quarrelCosts[0].
                    boolean afford = status.spare() >= cfg.quarrelCosts[number - 1];
                    Component shown = label.copy().append(Component.literal(" (" + cfg.quarrelCosts[number - 1] + ")"));
                    Component tip = Component.translatable("quarrel.ultimateskyblock.word", room);
                    // An unaffordable side is greyed out with no command, matching how row handles
                    // a short purse.
                    guts.add(afford
                            ? Pages.row(shown, tip, "skyblock visitors word " + number + " " + side.persona())
                            : Pages.row(shown.copy().withStyle(ChatFormatting.GRAY),
                                    Component.translatable(KEY + "short"), null));
                }
            }
        }
        return new Notes.Note("favours", Component.translatable(KEY + "title"), body, guts, 1,
                "skyblock visitors post");
    }

    /** Open the favours page on its own. */
    public static int page(final ServerPlayer player) {
        return VisPages.show(player, "favours");
    }

    /**
     * One priced row; {@code why} is a translation key that greys the row out with no command, and a price above
     * {@code spare} does the same with the "short" key.
     */
    private static PageButton row(final Component label, final Component tip, final @Nullable String why,
            final int price, final int spare, final String command) {
        // An entry refusal outranks the price. The "short" key shows only when the terms are met
        // but spare can't cover the price.
        String lock = why != null ? why : price > spare ? KEY + "short" : null;
        return lock == null
                ? Pages.row(label, tip, command)
                : Pages.row(label.copy().withStyle(ChatFormatting.GRAY), Component.translatable(lock), null);
    }

    // ───────── the commands behind them ─────────

    /** Give an open quarrel your word from the post, then show the page again. */
    static int word(final ServerPlayer player, final int number, final @Nullable Persona side) {
        // A null side or a player away from the post does nothing and returns 0, without reshowing
        // the page.
        if (side == null || !HitchingPost.stands(player)) {
            return 0;
        }
        Quarrels.Result result = Quarrels.give(player.level().getServer(), number, side, player);
        // NOT_OPEN and SAME share one message.
        Component line = switch (result) {
            case GIVEN -> Component.translatable("quarrel.ultimateskyblock.given",
                            SkyblockConfig.get().quarrelDelayDawns)
                    .withStyle(ChatFormatting.GREEN);
            case SHORT -> Component.translatable(KEY + "short").withStyle(ChatFormatting.YELLOW);
            case OFF -> Component.translatable(KEY + "off").withStyle(ChatFormatting.YELLOW);
            case NOT_OPEN, SAME -> Component.translatable("quarrel.ultimateskyblock.not_open")
                    .withStyle(ChatFormatting.YELLOW);
        };
        Overlay.send(player, line);
        return page(player);
    }

    /** Open the favours page from the post. */
    static int open(final ServerPlayer player) {
        return HitchingPost.stands(player) ? page(player) : 0;
    }

    /** Buy a favour by id; {@code who} is the target, Tamsin when absent. */
    static int take(final ServerPlayer player, final String id, final @Nullable Persona who) {
        Favour favour = Favour.byId(id);
        // An unknown id is rejected the same way as standing away from the post.
        if (favour == null || !HitchingPost.stands(player)) {
            return 0;
        }
        // A missing target defaults to Tamsin, the same default as the two-argument use.
        String refusal = use(player, favour, who == null ? Persona.TAMSIN : who);
        // A successful purchase already sends its own "done" overlay inside use, so only refusals
        // are shown here.
        if (refusal != null) {
            Overlay.send(player, Component.translatable(refusal).withStyle(ChatFormatting.YELLOW));
        }
        return page(player);
    }
}
