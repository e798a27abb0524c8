/*
 * Every twentieth server tick, when the world is a skyblock and story letters are on, walks every
 * slot of each non-spectator player's inventory and reconciles any story letter it finds. For each
 * letter the scan refreshes its chronicle look, marks and collects its echo, may fire the one-time
 * HEARD sign, and passes it to found(). found() records a first discovery in LoreState, then notes
 * telemetry, bumps the distinct letters stat, stamps a "letter:" atom for Links and plays the
 * letter's cue.
 */
package no.garnera.ultimateskyblock.lore;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.eater.EaterSigns;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Scans inventories for story letters and reconciles them against world state. */
public final class LetterWatch {
    private static final int EVERY = 20;          // once per second

    private LetterWatch() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(LetterWatch::tick);
    }

    private static void tick(MinecraftServer server) {
        // The cheap modulo test comes first, so off ticks return at once: tick 40 runs (40 % 20 ==
        // 0), tick 41 does not.
        if (server.getTickCount() % EVERY != 0 || !SkyblockState.isSkyblock(server) || !Letters.on()) return;
        Features.guard("lore", () -> {
            // The try-with-resources closes the "lore.tick" timer once every player has been
            // scanned.
            try (var _t = Perf.time("lore.tick")) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Spectators are skipped, so their inventories never surface letters.
                    if (player.isSpectator()) continue;
                    scan(server, player);
                }
            }
        });
    }

    private static void scan(MinecraftServer server, ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            String id = Letters.id(stack);
            // Letters.id gives null for stacks without our tag and for ids Chronicle does not
            // know, so those slots cost nothing more.
            if (id == null) continue;
            Chronicle.skin(stack, id);
            if (EchoRules.voiced(id) && Echoes.id(stack) == null) Echoes.mark(stack, id);
            // Echoes.id is read again here, so a stack marked on the line above is collected in
            // the same pass.
            if (Echoes.id(stack) != null) Echoes.collect(server, Echoes.id(stack), player);

            // Checked per letter slot, but the sign occurs only while HEARD has not yet been
            // heard.
            if (!EaterSigns.heard(server, EaterSigns.Sign.HEARD) && LetterRules.isHeard(id))
                EaterSigns.occur(player.level(), EaterSigns.Sign.HEARD, player, player.blockPosition());
            if (LetterRules.FOUND.contains(id)) found(server, player, id);
            String also = Letters.also(stack);
            // A double-bound stack can carry a second letter, which is checked against FOUND on
            // its own.
            if (also != null && LetterRules.FOUND.contains(also)) found(server, player, also);
        }
    }

    /** A letter surfaced: remember it, record it and play its cue. */
    public static void found(MinecraftServer server, ServerPlayer player, String id) {
        LoreState state = LoreState.get(server);
        // Returning on ids already found keeps the once-per-second rescans from replaying
        // telemetry, stats and cues.
        if (state.found().contains(id)) return;
        state.update(b -> b.found(id));
        Telemetry.note(server, "letter_found", id, player);
        Telemetry.marker(server, "lore", player);
        Progress.distinct(player, "letters_found", id);
        Links.atom(server, "letter:" + id);
        Cues.emit(player.level(), player.blockPosition(), "NOTABLE", LetterRules.cue(id));
    }
}
