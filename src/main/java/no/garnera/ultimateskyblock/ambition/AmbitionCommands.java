/*
 * Adds the /skyblock ambition and /skyblock rules command trees. Ambition subcommands pass a
 * single word straight to Ambitions.choose, agree or decline. The rules subcommands show and edit
 * the rule changes chosen for the next run. page reads the saved choice through NextRules.peek and
 * renders it. pick and biome rewrite the choice through RuleChanges.choose and then call page
 * again, so each click redraws the result. All three return 0 and do nothing while Ambitions.on is
 * false.
 */
package no.garnera.ultimateskyblock.ambition;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.run.Glory;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.StarterIsland;

/** The ambition and rule-change commands. */
final class AmbitionCommands {

    private AmbitionCommands() {}

    static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
            // Both registrations use the same skyblock literal. Brigadier merges the children into
            // the one existing node, so ambition and rules sit side by side under /skyblock.
            dispatcher.register(Commands.literal("skyblock")
                    .then(Commands.literal("ambition")
                            .then(Commands.literal("choose")
                                    .then(Commands.argument("id", StringArgumentType.word())
                                            .executes(ctx -> Ambitions.choose(
                                                    ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "id")))))
                            .then(Commands.literal("agree")
                                    .then(Commands.argument("token", StringArgumentType.word())
                                            .executes(ctx -> Ambitions.agree(
                                                    ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "token")))))
                            .then(Commands.literal("decline")
                                    .then(Commands.argument("token", StringArgumentType.word())
                                            .executes(ctx -> Ambitions.decline(
                                                    ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "token"))))))
                    );
            dispatcher.register(Commands.literal("skyblock")
                    .then(Commands.literal("rules")
                            .executes(ctx -> page(ctx.getSource().getPlayerOrException()))
                            .then(Commands.literal("pick")
                                    .then(Commands.argument("id", StringArgumentType.word())
                                            .executes(ctx -> pick(ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "id")))))
                            .then(Commands.literal("biome")
                                    .then(Commands.argument("id", StringArgumentType.greedyString())
                                            .executes(ctx -> biome(ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "id"))))))
            );
        });
    }

    /**
     * Every rules command keys NextRules and RuleChanges on this series name.
     */
    private static String series(MinecraftServer server) {
        return Runs.series(server);
    }

    private static int page(ServerPlayer player) {
        var server = player.level().getServer();
        if (!Ambitions.on(server)) return 0;
        List<Glory> history = RuleChanges.history(server);
        List<String> opened = AmbitionUnlocks.opened(history, RuleChanges.offered(RuleChanges.all(server)));
        // unbuilt is true when the history opens some rule changes but none of them is in the
        // offered set. It selects the none_built message instead of none_open.
        boolean unbuilt = opened.isEmpty()
                && !AmbitionUnlocks.opened(history, RuleChanges.all(server)).isEmpty();
        NextRules.Chosen chosen = NextRules.peek(Runs.dir(), series(server));
        List<String> picked = chosen == null ? List.of() : chosen.ids();
        // The slot count comes from the history, combined with the config values for ambitions per
        // slot and the slot maximum.
        int slots = AmbitionUnlocks.ruleChangeSlots(history,
                SkyblockConfig.get().ruleChangeSlotPerAmbitions, SkyblockConfig.get().ruleChangeMax);
        // The body message gets two arguments: the number of changes picked and the number of
        // slots, e.g. 1 picked of 2 slots.
        List<PageBlock> body = List.of(Pages.line(Component.translatable(
                unbuilt ? "rules.ultimateskyblock.none_built"
                : opened.isEmpty() ? "rules.ultimateskyblock.none_open"
                : "rules.ultimateskyblock.body",
                picked.size(), slots)));
        List<PageButton> actions = new ArrayList<>();
        for (String id : opened) {
            // Each opened change becomes a row whose click runs the pick command for its id, which
            // toggles that change.
            String mark = picked.contains(id) ? "[x] " : "[ ] ";
            actions.add(Pages.row(Component.literal(mark)
                        .append(Component.translatable("rulechange.ultimateskyblock." + id + ".name")),
                    Component.translatable("rulechange.ultimateskyblock." + id + ".text"),
                    "skyblock rules pick " + id));
        }
        // Biome buttons appear only while home_biome is picked. Each is labelled with the biome's
        // path from the STARTER_BIOMES tag but sends the full identifier to the biome command.
        if (picked.contains("home_biome")) {
            var biomes = server.registryAccess()
                    .lookupOrThrow(Registries.BIOME)
                    .get(StarterIsland.STARTER_BIOMES);
            // If the tag is absent from the registry, no biome buttons are added.
            if (biomes.isPresent()) {
                biomes.get().forEach(holder -> holder.unwrapKey().ifPresent(key ->
                        actions.add(Pages.half(Component.literal(key.identifier().getPath()), null,
                                "skyblock rules biome " + key.identifier()))));
            }
        }
        Pages.open(player, "rules_next_run", Component.translatable("rules.ultimateskyblock.title"),
                body, actions, 1, null);
        return 1;
    }

    private static int pick(ServerPlayer player, String id) {
        var server = player.level().getServer();
        if (!Ambitions.on(server)) return 0;
        NextRules.Chosen chosen = NextRules.peek(Runs.dir(), series(server));
        List<String> ids = new ArrayList<>(chosen == null ? List.<String>of() : chosen.ids());
        // This toggles the id: remove returns true when the id was already picked, so it is
        // dropped; otherwise it is added. With [a] picked, picking b gives [a, b], and picking a
        // again gives [b].
        if (!ids.remove(id)) ids.add(id);
        // The stored biome is passed along unchanged, or empty when nothing has been chosen yet.
        String biome = chosen == null ? "" : chosen.biome();
        // A false result from choose shows the refused message; the page is redrawn either way.
        if (!RuleChanges.choose(player, Runs.dir(), series(server),
                RuleChanges.history(server), ids, biome)) {
            Overlay.send(player, Component.translatable("rules.ultimateskyblock.refused"));
        }
        return page(player);
    }

    private static int biome(ServerPlayer player, String id) {
        var server = player.level().getServer();
        if (!Ambitions.on(server)) return 0;
        NextRules.Chosen chosen = NextRules.peek(Runs.dir(), series(server));
        // A biome is set only when a choice already exists; with none saved, the click just
        // redraws the page. The current ids are resent unchanged along with the new biome, passed
        // exactly as typed.
        if (chosen != null) {
            RuleChanges.choose(player, Runs.dir(), series(server),
                    RuleChanges.history(server), chosen.ids(), id);
        }
        return page(player);
    }
}
