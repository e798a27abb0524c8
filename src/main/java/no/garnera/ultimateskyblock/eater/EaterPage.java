package no.garnera.ultimateskyblock.eater;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;

/**
 * The eater's page: its lines are filed in the eater state, delivered to players through
 * {@link Echoes} and announced to the crew as they are written.
 */
public final class EaterPage {

    public static final String ECHO = "marrow/eater";

    public static final String ECHO_LAST = "marrow_secret/eater";

    /** Deed booked when a player opens a non-empty eater page. */
    public static final String DEED = "eater_page_read";

    /**
     * Counts in memory only; it resets to zero on restart.
     */
    private static final AtomicInteger OPENED = new AtomicInteger();

    private EaterPage() {}

    /** How many times the page was opened since startup. */
    public static int openedCount() {
        return OPENED.get();
    }

    /**
     * The player opened their eater page: count it and book the deed. Returns whether there
     * was a page to read.
     */
    public static boolean opened(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // An empty page opens nothing, so neither the count nor the deed is booked.
        if (!Eater.active(server) || EaterState.peek(server).data().page().isEmpty()) return false;
        OPENED.incrementAndGet();
        Hints.deed(player, DEED);
        return true;
    }

    /** Send the page to each player as they join. */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> Features.guard("eater", () -> send(handler.player))));
    }

    /** The lines as currently shown. */
    public static List<String> lines(MinecraftServer server) {
        return PageRules.shown(EaterState.peek(server).data().page(), Eater.gone(server));
    }

    /** The page title, depending on whether any fight has taken place. */
    public static String title(MinecraftServer server) {
        EaterData data = EaterState.peek(server).data();
        return PageRules.title(data.fights() > 0);
    }

    /**
     * Add a line, record it and tell the crew. Nothing is written over a newer save or for a
     * line already present. Returns whether the line actually filed.
     */
    public static boolean write(MinecraftServer server, String lineId) {
        if (lineId == null || lineId.isEmpty() || !Eater.active(server)) return false;
        EaterData data = EaterState.peek(server).data();
        // Writing into a save marked newer, or filing a duplicate line, is refused.
        if (data.newer() || data.page().contains(lineId)) return false;
        // Taken before adding so the riddle beat fires only on the write that first makes it show.
        boolean riddleBefore = PageRules.riddleShows(data.page());
        List<String> next = PageRules.add(data.page(), lineId);
        EaterState.get(server).update(b -> b.page(next));
        // The update may have been declined; only a filed line is announced.
        if (!EaterState.peek(server).data().page().contains(lineId)) return false;

        Telemetry.note(server, "eater_page", lineId, null);
        if (!riddleBefore && PageRules.riddleShows(next)) Telemetry.beat(server, "eater", 2, null);
        // The title is compared against the named key to pick between the named title and the
        // toast.
        Component title = Component.translatable("eater.ultimateskyblock.page.title.named".equals(title(server))
                ? "eater.ultimateskyblock.page.title.named" : "eater.ultimateskyblock.page.toast");
        Signals.crew(server, Signals.Tier.NOTABLE, new ItemStack(Items.BOOK),
                title, Component.translatable(PageRules.key(lineId)));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("eater.hearing"));
            // Every online player gets the refreshed page at once, not only on their next join.
            send(player);
        }
        return true;
    }

    /**
     * Deliver the page to a player, collecting its echoes. Returns the result of
     * {@link Eater#page}, or false when there is no page to send.
     */
    public static boolean send(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!Eater.active(server)) return false;
        if (EaterState.peek(server).data().page().isEmpty()) return false;
        Echoes.collect(server, ECHO, player);
        // The last echo is only collected once the eater is gone.
        if (Eater.gone(server)) Echoes.collect(server, ECHO_LAST, player);
        return Eater.page(player, lines(server), title(server));
    }

    public static void sendAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player);
    }
}
