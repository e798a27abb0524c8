package no.garnera.ultimateskyblock.hall;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.trader.HitchingPost;

/**
 * The hall's commands: /skyblock hall notes opens the ledger, /skyblock hall room
 * &lt;id&gt; one page of it, /skyblock hall core &lt;kind&gt; picks a core and
 * /skyblock hall give &lt;bundle&gt; hands a bundle in.
 */
final class HallCommands {
    private HallCommands() {}

    static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
            Commands.literal("skyblock").then(Commands.literal("hall")
                .then(Commands.literal("notes").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Returning 0 reports the command as failed without sending any message.
                    return !allowed(p, null) ? 0 : HallPages.notes(p);
                }))
                .then(Commands.literal("core").then(Commands.argument("kind", StringArgumentType.word())
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        if (!allowed(p, null)) {
                            return 0;
                        }
                        // The core kind is passed as typed; this method does not check it.
                        HallRewards.pickCore(p.level().getServer(), StringArgumentType.getString(c, "kind"));
                        return HallPages.notes(p);
                    })))
                .then(Commands.literal("room").then(Commands.argument("room", StringArgumentType.word())
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        String room = StringArgumentType.getString(c, "room");
                        return !allowed(p, room) ? 0 : HallPages.room(p, room);
                    })))
                .then(Commands.literal("give").then(Commands.argument("bundle", StringArgumentType.word())
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        String bundle = StringArgumentType.getString(c, "bundle");
                        // Checks the bundle exists before parsing it, so an unknown id fails
                        // quietly instead of throwing from the catalogue.
                        if (!HallCatalog.hasBundle(bundle) || !allowed(p, HallCatalog.bundle(bundle).room())) {
                            return 0;
                        }
                        HandIn.bundle(p, bundle);
                        return HallPages.room(p, HallCatalog.bundle(bundle).room());
                    }))))));
    }

    /**
     * Allowed on a skyblock world with the hall enabled, for a player who is not a
     * spectator and stands at the hitching post or within reach of a room's ledger (the
     * named room's, if one is named). A named room must be one of the hall's rooms.
     */
    private static boolean allowed(ServerPlayer player, String room) {
        if (!no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(player.level().getServer())
                || !no.garnera.ultimateskyblock.SkyblockConfig.get().hallEnabled || player.isSpectator()) {
            return false;
        }
        // An unknown room name is refused even at the hitching post.
        if (room != null && !HallCatalog.ROOM_IDS.contains(room)) {
            return false;
        }
        if (HitchingPost.atPost(player)) {
            return true;
        }
        MinecraftServer server = player.level().getServer();
        HallStateData data = HallState.peek(server).data();
        if (data.placed() && player.level() == server.overworld()) {
            for (var r : HallCatalog.rooms()) {
                if ((room == null || room.equals(r.id()))
                        && HallLayout.ledger(data, r).distSqr(player.blockPosition()) <= 64.0) {
                    return true;
                }
            }
        }
        return false;
    }

}
