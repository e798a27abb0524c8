package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.network.BitingPayload;
import no.garnera.ultimateskyblock.network.JournalPayload;
import no.garnera.ultimateskyblock.progress.Progress;

/**
 * The fisher's journal: sent on join and once a day, plus the live biting readout for rod holders
 * and the first-cast and tug hints.
 */
public final class Journal {

    /** How far below the player to probe when no bobber hangs in the void. */
    private static final int PROBE_DEPTH = 8;

    private Journal() {
    }

    static void register() {
        // The work is handed to the server thread because the join callback may run elsewhere. The
        // journal goes out before log grants progress.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            send(handler.player);
            log(handler.player);
        }));
        ServerTickEvents.END_SERVER_TICK.register(Journal::tick);
    }

    /** Journal features only run on skyblock worlds. */
    private static boolean active(net.minecraft.server.MinecraftServer server) {
        return no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server);
    }

    /**
     * Sends the journal with moon phase, echoes, dread stage and found links, then the decks and
     * legends. Does nothing off skyblock or when the client lacks the channel.
     */
    public static void send(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The active check runs first because every later step reads skyblock-only state.
        if (!active(server) || !ServerPlayNetworking.canSend(player, JournalPayload.TYPE)) {
            return;
        }
        JournalState journal = JournalState.get(server);
        JournalState.Page page = journal.of(player.getUUID());
        List<JournalPayload.Entry> entries = new ArrayList<>();
        for (Species species : Species.all()) {
            JournalState.CrewRecord record = journal.crewRecord(species.id());
            entries.add(new JournalPayload.Entry(species.id(), species.item().builtInRegistryHolder(),
                    species.how(), page.count(species.id()), page.best(species.id()),
                    page.grades(species.id()), species.minSize(), species.maxSize(),
                    record == null ? 0 : record.size(), record == null ? "" : record.name(),
                    record == null ? 0 : record.day(), page.mutations(species.id())));
        }
        ServerPlayNetworking.send(player, new JournalPayload(entries, Species.moonPhase(server),
                no.garnera.ultimateskyblock.lore.Echoes.collectedList(server),
                Dread.on() ? Dread.stage(player).ordinal() : -1,
                no.garnera.ultimateskyblock.lore.Links.foundList(server)));
        // The decks view, when the client can receive it.
        if (ServerPlayNetworking.canSend(player, no.garnera.ultimateskyblock.network.DecksPayload.TYPE)) {
            ServerPlayNetworking.send(player, VoidFishing.decksView(server));
        }
        Legends.send(player);
    }

    /** Grants void_species progress for every species the crew has caught. */
    private static void log(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Fake players are skipped so automated players do not earn progress.
        if (!active(server) || player instanceof FakePlayer) {
            return;
        }
        JournalState journal = JournalState.get(server);
        for (Species species : Species.all()) {
            if (journal.crewCaught(species.id())) {
                Progress.distinct(player, "void_species", species.id());
            }
        }
    }

    /** True on a skyblock world with species for a real player who has not yet made a first cast. */
    public static boolean firstCast(ServerPlayer player) {
        // Cheap checks come first; the journal state is only read for a real player on a skyblock
        // world that has species.
        return active(player.level().getServer()) && !(player instanceof FakePlayer) && !Species.all().isEmpty()
                && !JournalState.get(player.level().getServer()).of(player.getUUID()).firstCast();
    }

    /** Shows the first-hang message while the first cast is still ahead. */
    public static void onHang(ServerPlayer player) {
        if (firstCast(player)) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    net.minecraft.network.chat.Component.translatable("message.ultimateskyblock.first_hang")
                            .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /** Rise and thrash tugs use the urgent hint. */
    private static boolean urgent(no.garnera.ultimateskyblock.fishing.Tug tug) {
        return "rise".equals(tug.id()) || "thrash".equals(tug.id());
    }

    /** Records a reeled tug; reaching a second kind counts as a deed. */
    public static void reeled(ServerPlayer player, no.garnera.ultimateskyblock.fishing.Tug tug) {
        if (!active(player.level().getServer())) {
            return;
        }
        JournalState journal = JournalState.get(player.level().getServer());
        // reeled returns how many kinds this player has reeled, so the deed is asked for each time
        // that count is two or more.
        if (journal.reeled(player.getUUID(), tug) >= 2) {
            no.garnera.ultimateskyblock.ui.Hints.deed(player, "tug_second_kind");
        }
    }

    /** Shows the hint for a tug once; when it is shown, marks it hinted and counts the deed. */
    public static void hint(ServerPlayer player, no.garnera.ultimateskyblock.fishing.Tug tug) {
        if (!active(player.level().getServer())) {
            return;
        }
        JournalState journal = JournalState.get(player.level().getServer());
        if (journal.of(player.getUUID()).hinted(tug)) {
            return;
        }
        // The hint is only marked as shown when Hints reports it was displayed, so one that was
        // not shown can come up again on a later tug.
        if (urgent(tug) ? no.garnera.ultimateskyblock.ui.Hints.urgent(player, "tug_" + tug.id())
                : no.garnera.ultimateskyblock.ui.Hints.on(player, "tug_" + tug.id())) {
            journal.hint(player.getUUID(), tug);
            no.garnera.ultimateskyblock.ui.Hints.deed(player, "tug_" + tug.id());
        }
    }

    private static void tick(MinecraftServer server) {
        // Resend the journal once a day, when the time of day reaches 12000.
        if (active(server) && SpeciesRules
                .timeOfDay(server.overworld().getOverworldClockTime()) == 12000) {
            server.getPlayerList().getPlayers().forEach(Journal::send);
        }
        // The live biting readout, at the configured cadence.
        int every = Math.max(1, no.garnera.ultimateskyblock.SkyblockConfig.get().journalNowTicks);
        if (server.getTickCount() % every != 0 || !active(server)) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Fake players get no readout.
            if (!(player instanceof FakePlayer) && holdsRod(player)
                    && ServerPlayNetworking.canSend(player, BitingPayload.TYPE)) {
                ServerPlayNetworking.send(player, biting(player));
            }
        }
    }

    private static boolean holdsRod(ServerPlayer player) {
        return player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD);
    }

    /**
     * Which species would bite right now, which would under other conditions, and the depth and depth
     * band of a bobber hanging in the void.
     */
    public static BitingPayload biting(ServerPlayer player) {
        // The main hand is preferred when both hands hold a rod, as in holdsRod.
        net.minecraft.world.item.ItemStack rod = player.getMainHandItem().is(Items.FISHING_ROD)
                ? player.getMainHandItem() : player.getOffhandItem();
        net.minecraft.world.entity.projectile.FishingHook hook = player.fishing;
        // Without a bobber in the void, probe a fixed distance below the player.
        net.minecraft.core.BlockPos at = hook instanceof VoidBobber bobber && bobber.ultimateskyblock$inVoid()
                ? hook.blockPosition()
                : player.blockPosition().below(Journal.PROBE_DEPTH);
        Species.Where where = new Species.Where(player.level(), at, player.getY(), rod);
        java.util.List<String> now = new java.util.ArrayList<>();
        java.util.List<String> another = new java.util.ArrayList<>();
        for (Species species : Species.all()) {
            if (species.bites(where)) {
                now.add(species.id());
            } else if (species.when(where)) {
                another.add(species.id());
            }
        }
        // Depth below the player, only for a bobber in the void.
        int depth = -1;
        int band = 0;
        if (hook instanceof VoidBobber bobber && bobber.ultimateskyblock$inVoid()) {
            // The depth is whole blocks from player down to bobber, floored and held at zero or
            // more, so a bobber 12.7 below gives 12. Without a bobber in the void, depth stays at
            // -1 and band at 0.
            depth = Math.max(0, (int) Math.floor(player.getY() - hook.getY()));
            band = DepthBand
                    .of(depth, no.garnera.ultimateskyblock.SkyblockConfig.get().depthBandSizes).ordinal();
        }
        return new BitingPayload(now, another, depth, band);
    }
}
