/*
 * Hooks the visitor system into the Fabric server: an end-of-tick listener drives
 * HitchingPost.signals on skyblock servers, a stop listener calls HitchingPost.forget, and a
 * command callback builds the /skyblock visitors tree. Every command leaf resolves the caller with
 * getPlayerOrException, so a source without a player fails before any handler runs. Parsed
 * arguments go straight to HitchingPost, Wares, Favours, Tinker or Homes, which do all the work
 * and return the command result. Each call to register adds another set of listeners.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;

import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Registers the visitor tick, the stop hook and the /skyblock visitors command tree. */
final class VisitorCommands {

    /**
     * Private so the class cannot be instantiated; its only member in use is the static register.
     */
    private VisitorCommands() {
    }

    /**
     * The three registrations hook different Fabric events and share no state here, so their order
     * within this method does not matter; calling register a second time would add a second tick
     * listener, making signals run twice per interval.
     */
    static void register() {
        // The modulo test comes first, so the && short-circuits and the skyblock check is skipped
        // on the 19 ticks out of every 20 where the count is not a multiple of 20. For example,
        // ticks 20 and 40 pass the test, and tick 39 does not.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            //once every 20 ticks
            if (server.getTickCount() % 20 == 0 && SkyblockState.isSkyblock(server)) {
                // This runs inside the Fabric end-of-tick callback on the server thread, after
                // that tick's world updates.
                HitchingPost.signals(server);
            }
        });
        // SERVER_STOPPED fires after the server has shut down, so forget runs only after the tick
        // listener can no longer call signals for that server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> HitchingPost.forget());

        // Brigadier rejects out-of-range numbers at parse time, so handlers never see them: pin
        // takes 0 to 255, order takes 0 to 15, word's quarrel takes 1 to 4, and bounty and pass
        // take serials of 0 or more (for example, "order 16" fails before post is called). A bare
        // "wares" defaults to Persona.TAMSIN, while "wares <persona>" passes the raw word to
        // Wares.show. In contrast, favour and word convert the word through Persona.byId first,
        // and a favour with no persona passes null. Mend and sellfine turn Tinker's boolean into 1
        // or 0 because command results are ints.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> dispatcher
                .register(Commands.literal("skyblock")
                        .then(Commands.literal("visitors")
                                .then(Commands.literal("post").executes(ctx -> HitchingPost.reopen(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("bounties").executes(ctx -> HitchingPost.bounties(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("rug").executes(ctx -> HitchingPost.rug(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("who").executes(ctx -> HitchingPost.who(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("help").executes(ctx -> HitchingPost.help(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("wares")
                                        .executes(ctx -> Wares.show(ctx.getSource().getPlayerOrException(), Persona.TAMSIN))
                                        .then(Commands.argument("persona", StringArgumentType.word())
                                                .executes(ctx -> Wares.show(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "persona")))))
                                .then(Commands.literal("charters")
                                        .executes(ctx -> HitchingPost.charters(ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("charter", StringArgumentType.word())
                                                .executes(ctx -> HitchingPost.charterPage(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "charter")))))
                                .then(Commands.literal("pins").executes(ctx -> HitchingPost.pins(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("pin").then(Commands.argument("card", IntegerArgumentType.integer(0, 255))
                                        .executes(ctx -> HitchingPost.pinAt(ctx.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(ctx, "card")))))
                                .then(Commands.literal("orders").executes(ctx -> HitchingPost.orders(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("order").then(Commands.argument("order", IntegerArgumentType.integer(0, 15))
                                        .executes(ctx -> HitchingPost.post(ctx.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(ctx, "order")))))
                                .then(Commands.literal("wilds")
                                        .executes(ctx -> HitchingPost.wilds(ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("group", StringArgumentType.word())
                                                .executes(ctx -> HitchingPost.chooseWilds(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "group")))))
                                .then(Commands.literal("bounty").then(Commands.argument("serial", LongArgumentType.longArg(0))
                                        .executes(ctx -> HitchingPost.bounty(ctx.getSource().getPlayerOrException(),
                                                LongArgumentType.getLong(ctx, "serial")))))
                                .then(Commands.literal("pass").then(Commands.argument("serial", LongArgumentType.longArg(0))
                                        .executes(ctx -> HitchingPost.pass(ctx.getSource().getPlayerOrException(),
                                                LongArgumentType.getLong(ctx, "serial")))))
                                .then(Commands.literal("summons").executes(ctx -> HitchingPost.summons(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("summon").then(Commands.argument("persona", StringArgumentType.word())
                                        .executes(ctx -> HitchingPost.summon(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "persona")))))
                                .then(Commands.literal("card").then(Commands.argument("persona", StringArgumentType.word())
                                        .executes(ctx -> Homes.giveCard(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "persona")))))
                                .then(Commands.literal("patron").then(Commands.argument("persona", StringArgumentType.word())
                                        .executes(ctx -> HitchingPost.patron(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "persona")))))
                                .then(Commands.literal("favours").executes(ctx -> Favours.open(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("favour").then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> Favours.take(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "id"), null))
                                        .then(Commands.argument("persona", StringArgumentType.word())
                                                .executes(ctx -> Favours.take(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "id"),
                                                        Persona.byId(StringArgumentType.getString(ctx, "persona")))))))
                                .then(Commands.literal("word").then(Commands.argument("quarrel", IntegerArgumentType.integer(1, 4))
                                        .then(Commands.argument("persona", StringArgumentType.word())
                                                .executes(ctx -> Favours.word(ctx.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(ctx, "quarrel"),
                                                        Persona.byId(StringArgumentType.getString(ctx, "persona")))))))
                                .then(Commands.literal("mend").executes(ctx -> Tinker.mend(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                                .then(Commands.literal("sellfine").executes(ctx -> Tinker.sellFine(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                                .then(Commands.literal("mail").executes(ctx -> HitchingPost.mail(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("desk").executes(ctx -> HitchingPost.desk(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("charter").then(Commands.argument("charter", StringArgumentType.word())
                                        .executes(ctx -> HitchingPost.charter(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "charter"))))))));
    }
}
