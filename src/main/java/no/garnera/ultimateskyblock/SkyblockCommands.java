/*
 * Builds the whole `/skyblock` command tree and hooks it into Fabric's command registration event,
 * so the tree is added each time the server builds its command dispatcher. Most branches only
 * parse Brigadier arguments and pass the calling player or source on to other classes. A few
 * handlers live here: handing out the guide book from a loot table, releasing a void bobber, the
 * notes gates for mechanic families, and the gamemaster view of catalyst ore budgets. Two helpers
 * record a `ui_command` telemetry note before a handler runs. `typed` also demands a player, while
 * `typedSource` lets any source through.
 */
package no.garnera.ultimateskyblock;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.bestiary.HuntCommands;
import no.garnera.ultimateskyblock.fishing.VoidBobber;
import no.garnera.ultimateskyblock.hardcore.Haunts;
import no.garnera.ultimateskyblock.hardcore.Wake;
import no.garnera.ultimateskyblock.mechanic.CageContracts;
import no.garnera.ultimateskyblock.oath.OathCommands;
import no.garnera.ultimateskyblock.pact.PactCommands;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.Goals;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Menu;
import no.garnera.ultimateskyblock.progress.RewardService;
import no.garnera.ultimateskyblock.progress.Routes;
import no.garnera.ultimateskyblock.progress.Waiting;
import no.garnera.ultimateskyblock.run.Backups;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.FieldNotes;
import no.garnera.ultimateskyblock.skill.PerkCommands;
import no.garnera.ultimateskyblock.skill.SkillCommands;
import no.garnera.ultimateskyblock.team.BudgetState;
import no.garnera.ultimateskyblock.team.Crew;
import no.garnera.ultimateskyblock.trader.HitchingPost;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.world.Catalyst;

/**
 * Static holder for command registration and its helpers; it has no instance state, and the
 * private constructor keeps it from being created.
 */
public final class SkyblockCommands {
    /**
     * Key of the guide book loot table. Only the key is stored: the table is looked up from the
     * server's reloadable registries on every `guide` call, so a datapack reload changes what the
     * next call hands out.
     */
    private static final ResourceKey<LootTable> GUIDE =
            ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath("ultimateskyblock", "items/guide_book"));

    /**
     * Not meant to be instantiated; every member is static.
     */
    private SkyblockCommands() {}

    /**
     * Registers a callback, not the commands themselves, so it must run before the server fires
     * the registration event. Bare `/skyblock` opens the menu and is recorded under "menu". Each
     * child handler returns a Brigadier result: 1 for success, 0 when nothing was done.
     */
    public static void register() {
        // Every subcommand hangs off the single `skyblock` literal. Branches built by other
        // classes, such as goals, waiting, skills, perks, oaths, hunts and pacts, are attached as
        // they are returned. This handler, the guide, and the void bobber release below are the
        // only handlers with logic written inline.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
                dispatcher.register(Commands.literal("skyblock")
                        .executes(c -> Menu.show(typed(c.getSource(), "menu")))
                        .then(Commands.literal("guide").executes(c -> {
                            // `getPlayerOrException` throws a `CommandSyntaxException` for
                            // non-player sources such as the console or a command block, so only
                            // players can receive the guide.
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            // Builds loot parameters for the COMMAND context set, with the
                            // player's position as origin and the player as the acting entity.
                            // Conditions or functions in the guide table that read either value
                            // can then be evaluated.
                            LootParams params = new LootParams.Builder(player.level())
                                    .withParameter(LootContextParams.ORIGIN, player.position())
                                    .withParameter(LootContextParams.THIS_ENTITY, player)
                                    .create(LootContextParamSets.COMMAND);
                            // `getRandomItems` rolls the table afresh on each call, so a table
                            // with random entries can give different stacks each time.
                            for (ItemStack given : player.level().getServer()
                                    .reloadableRegistries().getLootTable(GUIDE).getRandomItems(params)) {
                                // `Inventory.add` returns false when the whole stack did not fit,
                                // and it shrinks the stack by whatever it did insert. Only the
                                // remainder is dropped at the player, so nothing is lost or
                                // duplicated when the inventory is full.
                                if (!player.getInventory().add(given)) {
                                    // The `false` argument drops the stack at the player rather
                                    // than throwing it in a random direction.
                                    player.drop(given, false, Prediction.SERVER_ONLY);
                                }
                            }
                            // The feedback goes only to the caller; the `false` flag keeps it from
                            // being broadcast to operators.
                            c.getSource().sendSuccess(() -> Component
                                    .translatable("message.ultimateskyblock.guide_given"), false);
                            // Records the "guide_read" deed through `Hints` once the items are
                            // handed over.
                            Hints.deed(player, "guide_read");
                            // Reports success even when the table rolled no items.
                            return 1;
                        }))
                        .then(Goals.command())
                        // Each mechanic family registers its own notes gate; cages also sells contracts.
                        .then(notesNode("cages")
                                .then(Commands.literal("buy")
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .executes(c -> CageContracts.buy(
                                                        c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "kind"))))))
                        .then(Commands.literal("notes")
                                .executes(c -> FieldNotes.show(typed(c.getSource(), "notes"), "mine"))
                                .then(Commands.argument("perk", StringArgumentType.word())
                                        .executes(c -> FieldNotes.show(
                                                typed(c.getSource(), "notes"),
                                                StringArgumentType.getString(c, "perk")))))
                        .then(Commands.literal("inspect")
                                .executes(c -> FieldNotes.inspect(
                                        c.getSource().getPlayerOrException())))
                        // GM-only view of the catalyst ore budgets.
                        .then(Commands.literal("budgets")
                                .requires(Commands.hasPermission(
                                        Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> budgets(c.getSource())))
                        .then(Commands.literal("reward")
                                .then(Commands.argument("advancement", IdentifierArgument.id())
                                        .then(Commands.argument("option", IntegerArgumentType.integer(0))
                                                .executes(c -> RewardService.again(
                                                        c.getSource().getPlayerOrException(),
                                                        RewardService.choose(c.getSource().getPlayerOrException(),
                                                                IdentifierArgument.getId(c, "advancement"),
                                                                IntegerArgumentType.getInteger(c, "option"))))
                                                .then(Commands.literal("confirm")
                                                        .executes(c -> RewardService.again(
                                                                c.getSource().getPlayerOrException(),
                                                                RewardService.choose(c.getSource().getPlayerOrException(),
                                                                        IdentifierArgument.getId(c, "advancement"),
                                                                        IntegerArgumentType.getInteger(c, "option"),
                                                                        true)))))))
                        .then(Waiting.node())
                        .then(Commands.literal("rewards")
                                .executes(c -> RewardService.reopen(c.getSource().getPlayerOrException()))
                                .then(Commands.argument("advancement", IdentifierArgument.id())
                                        .executes(c -> RewardService.reopen(
                                                c.getSource().getPlayerOrException(),
                                                IdentifierArgument.getId(c, "advancement")))))
                        .then(Commands.literal("how")
                                .then(Commands.literal("hand")
                                        .executes(c -> {
                                            // Through `typed`, this needs a player and logs the
                                            // use as "how" before the held item is checked.
                                            ServerPlayer player = typed(c.getSource(), "how");
                                            // With an empty main hand the command returns 0 and
                                            // sends no message, since there is no item to look up.
                                            if (player.getMainHandItem().isEmpty()) return 0;
                                            // The hand form always asks for the short view
                                            // (`false`). The full view is only reachable through
                                            // the explicit `item` argument followed by `full`.
                                            return Routes.how(c.getSource(),
                                                    player.getMainHandItem().getItem(), false);
                                        }))
                                .then(Commands.argument("item", ItemArgument.item(context))
                                        .executes(c -> Routes.how(typedSource(c.getSource(), "how"),
                                                ItemArgument.getItem(c, "item").item().value(), false))
                                        .then(Commands.literal("full")
                                                .executes(c -> Routes.how(
                                                        typedSource(c.getSource(), "how"),
                                                        ItemArgument.getItem(c, "item").item().value(),
                                                        true)))))
                        .then(Commands.literal("codex")
                                .executes(c -> Routes.codex(c.getSource(), null))
                                .then(Commands.argument("category", StringArgumentType.word())
                                        .executes(c -> Routes.codex(c.getSource(),
                                                StringArgumentType.getString(c, "category")))))
                        // Run restart with a new or the same seed, confirmed by token; `runs` lists the runs
                        .then(Commands.literal("restart")
                                .executes(c -> Runs.requestRestart(
                                        typedSource(c.getSource(), "restart"), false))
                                .then(Commands.literal("newseed")
                                        .executes(c -> Runs.requestRestart(
                                                typedSource(c.getSource(), "restart"), false)))
                                .then(Commands.literal("sameseed")
                                        .executes(c -> Runs.requestRestart(
                                                typedSource(c.getSource(), "restart"), true)))
                                .then(Commands.literal("confirm")
                                        .then(Commands.argument("token", StringArgumentType.word())
                                                .executes(c -> Runs.confirmRestart(
                                                        c.getSource(), StringArgumentType.getString(c, "token"))))))
                        .then(Commands.literal("runs")
                                .executes(c -> Runs.list(c.getSource())))
                        // Releases the player's void bobber, if one is cast
                        .then(Commands.literal("release").executes(c -> {
                            // `typed` needs a player here, so a console call fails before the
                            // bobber is looked at.
                            ServerPlayer player = typed(c.getSource(), "release");
                            // The pattern match binds `bobber` only when the player's current hook
                            // is a `VoidBobber`, and `&&` short-circuits, so release is only tried
                            // on one. The result is 1 if release reported true, and 0 for no hook,
                            // an ordinary hook, or a refused release.
                            return player.fishing instanceof VoidBobber bobber
                                    && bobber.ultimateskyblock$release() ? 1 : 0;
                        }))
                        .then(SkillCommands.node())
                        .then(notesNode("alchemy"))
                        .then(Commands.literal("projects")
                                .executes(c -> IslandProjects.show(c.getSource().getPlayerOrException()))
                                .then(Commands.literal("bounty")
                                        .then(Commands.argument("serial", LongArgumentType.longArg(0L))
                                                .executes(c -> HitchingPost.handIn(
                                                        c.getSource().getPlayerOrException(),
                                                        LongArgumentType.getLong(c, "serial")))))
                                .then(Commands.literal("offer")
                                        .then(Commands.argument("part", StringArgumentType.word())
                                                .executes(c -> IslandProjects.offer(
                                                        c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "part")))))
                                .then(Commands.literal("submit")
                                        .then(Commands.argument("part", StringArgumentType.word())
                                                .executes(c -> IslandProjects.submit(
                                                        c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "part")))))
                                .then(Commands.literal("mark")
                                        .then(Commands.argument("purpose", StringArgumentType.word())
                                                .executes(c -> IslandProjects.mark(
                                                        c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "purpose")))))
                                .then(Commands.literal("notes")
                                        .executes(c -> IslandProjects.notes(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("homecoming")
                                        .executes(c -> IslandProjects.homecoming(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("ness")
                                        .executes(c -> IslandProjects.ness(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("mira")
                                        .executes(c -> IslandProjects.mira(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("lantern")
                                        .executes(c -> IslandProjects.lantern(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("inspect")
                                        .executes(c -> IslandProjects.inspect(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("gathering")
                                        .executes(c -> IslandProjects.gathering(c.getSource().getPlayerOrException()))))
                        .then(Commands.literal("parcel")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(c -> RewardService.again(
                                                c.getSource().getPlayerOrException(),
                                                Deliveries.claim(c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "id"))))))
                        .then(PerkCommands.node())
                        .then(OathCommands.node())
                        .then(HuntCommands.node())
                        .then(PactCommands.node())
                        // Haunt opt-out toggle
                        .then(Commands.literal("haunts")
                                .then(Commands.literal("off")
                                        .executes(c -> Haunts.optOut(
                                                typed(c.getSource(), "haunts"), true)))
                                .then(Commands.literal("on")
                                        .executes(c -> Haunts.optOut(
                                                typed(c.getSource(), "haunts"), false))))
                        // Starts a backup; open only to those allowed to restart the run.
                        .then(Commands.literal("backup")
                                .requires(Runs::mayRestart)
                                .executes(c -> Backups.start(c.getSource())))
                        // Abandoning the run: directly, by asking, or by confirming a token.
                        .then(Commands.literal("run")
                                .then(Commands.literal("abandon")
                                        .executes(c -> Runs.abandon(c.getSource()))
                                        .then(Commands.literal("ask")
                                                .executes(c -> Runs.abandonAsk(c.getSource())))
                                        .then(Commands.literal("confirm")
                                                .then(Commands.argument("token", StringArgumentType.word())
                                                        .executes(c -> Runs.agree(
                                                                c.getSource(),
                                                                StringArgumentType.getString(c, "token")))))))
                        .then(Commands.literal("wake")
                                .then(Commands.argument("token", StringArgumentType.word())
                                        .executes(c -> Wake.start(
                                                c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "token")))))));
    }

    /**
     * Resolves the calling player, then records a `ui_command` telemetry note tagged with
     * `command`. A non-player source throws before any note is written, so telemetry only ever
     * holds player uses.
     */
    private static ServerPlayer typed(CommandSourceStack source, String command)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Telemetry.note(source.getServer(), "ui_command", command, player);
        return player;
    }

    /**
     * Lenient counterpart to `typed` for commands a non-player may also run. The telemetry note is
     * written only when `getPlayer()` finds a player; the source is always returned unchanged, so
     * the handler still runs for console or command-block callers.
     */
    private static CommandSourceStack typedSource(CommandSourceStack source, String command) {
        if (source.getPlayer() != null) Telemetry.note(source.getServer(), "ui_command", command, source.getPlayer());
        return source;
    }

    // Notes gate for one mechanic family: `<id> [<state>]`; a missing state reads as empty.
    private static LiteralArgumentBuilder<CommandSourceStack> notesNode(String id) {
        // One `Command` serves both the bare `<id>` literal and the `<id> <state>` form, so it
        // cannot assume the `state` argument exists.
        Command<CommandSourceStack> open = c -> {
            String state;
            try {
                // On the bare form Brigadier has no `state` argument in the context, and
                // `getString` throws `IllegalArgumentException`. The trim removes stray spaces a
                // greedy argument keeps, so `cages  open ` gives "open".
                state = StringArgumentType.getString(c, "state").trim();
            } catch (IllegalArgumentException absent) {
                // An absent state is passed on as an empty string, never null, so `Notes.open`
                // gets a single shape of input for both forms.
                state = "";
            }
            // Needs a player: a console call throws here, after the state has been read.
            return Notes.open(c.getSource().getPlayerOrException(), id, state);
        };
        // `state` is a greedy string, so it takes the rest of the line and must stay the last node
        // on this path. Brigadier tries a matching literal child before any argument, so a literal
        // a caller adds, such as cages' `buy`, wins: `cages buy x` goes to the buy handler, not to
        // notes with the state "buy x".
        return Commands.literal(id)
                .executes(open)
                .then(Commands.argument("state", StringArgumentType.greedyString())
                        .executes(open));
    }

    // One line per metered ore plus the trickle, each showing what is left, the capacity
    // and the restore rate per minute.
    private static int budgets(CommandSourceStack source) {
        // The budgets branch is restricted to gamemaster permission by its `requires`, so this
        // method does not check permission itself.
        MinecraftServer server = source.getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        // With catalyst budgets switched off, the caller gets a notice instead of numbers, and the
        // command still counts as a success (1).
        if (!cfg.catalystBudgetsEnabled) {
            source.sendSuccess(() -> Component
                    .translatable("message.ultimateskyblock.budgets_disabled"), false);
            return 1;
        }
        // One `BudgetState` for the server supplies what is left in every budget, each looked up
        // by its key string.
        BudgetState state = BudgetState.get(server);
        // The count of online crew members scales every displayed rate. With nobody online each
        // rate is 0 and `line` clamps the capacity to 1.
        int living = Crew.online(server);
        source.sendSuccess(() -> Component.translatable(
                "message.ultimateskyblock.budgets_header", living), false);
        // Each metered ore is asked for what is left using its own per-player-hour rate. The
        // displayed rate is that rate times the online count, e.g. 40 per player-hour with 3
        // online gives 120 per hour.
        for (Catalyst.OreCap cap : Catalyst.oreCaps(server)) {
            line(source, Component.translatable(
                            cap.ore().getDescriptionId()),
                    state.available(server, cap.budgetKey(), cap.perPlayerHour()),
                    cap.perPlayerHour() * living);
        }
        // The trickle is shown like an ore, but its budget key is the fixed "trickle" and its rate
        // comes from the config instead of an `OreCap`.
        line(source, Component.translatable(
                        "message.ultimateskyblock.budget_trickle"),
                state.available(server, "trickle", cfg.trickleOresPerPlayerHour),
                cfg.trickleOresPerPlayerHour * living);
        // Always reports success once the header and lines are sent, even when there are no ore
        // caps and only the trickle line appears.
        return 1;
    }

    /**
     * Formats one budget line from a total hourly rate. `left` is cut toward zero by the int cast,
     * so 12.9 shows as 12.
     */
    private static void line(CommandSourceStack source, Component what,
                             double left, int perHour) {
        // Capacity is shown as half an hour of the total rate, using integer division and never
        // below 1. For example 120 per hour gives 60, 7 gives 3, and 0 or 1 gives 1.
        int capacity = Math.max(1, perHour / 2);
        // Turns the hourly rate into a per-minute rate with one decimal, e.g. 120 gives "2.0" and
        // 7 gives "0.1". `Locale.ROOT` keeps the decimal point a dot whatever the server's locale.
        String rate = String.format(Locale.ROOT, "%.1f", perHour / 60.0);
        // The line's arguments are filled in order as the item name, the amount left, the capacity
        // and the per-minute rate string.
        source.sendSuccess(() -> Component.translatable(
                        "message.ultimateskyblock.budget_line",
                        what, (int) left, capacity, rate), false);
    }
}
