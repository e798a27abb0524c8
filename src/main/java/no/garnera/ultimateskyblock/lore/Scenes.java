package no.garnera.ultimateskyblock.lore;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;

/**
 * The player-facing effects of visiting a generated islet.
 */
public final class Scenes {
    /**
     * Keys are "<player uuid>|<isletKey>", so the visit deed fires once per player per islet until
     * forgetDeeds clears the set.
     */
    private static final Set<String> DEEDS = new HashSet<>();

    private Scenes() {}

    public static void forgetDeeds() {
        DEEDS.clear();
    }

    /**
     * A player reached this islet.
     * @param kind site template; nothing happens when it is empty
     * @param isletKey per-islet state key
     */
    public static void seen(ServerPlayer player, ServerLevel level, String kind, String isletKey) {
        // An empty kind skips everything, including the deed, so a site without a template never
        // counts as visited.
        if (kind.isEmpty()) return;
        // The per-player deed is kept in memory, apart from the world state
        if (DEEDS.add(player.getUUID() + "|" + isletKey)) Hints.deed(player, "islet_visited");
        // The deed above is still granted when scenes are disabled; only the world effects below
        // are switched off.
        if (!SkyblockConfig.get().isletScenesEnabled) return;
        Features.guard("islet_scenes", () -> {
        MinecraftServer server = level.getServer();
        LoreState state = LoreState.get(server);
        // Days, not ticks
        long today = server.overworld().getOverworldClockTime() / 24000L;
        // Revisit is judged before stamping today
        String seenKey = isletKey + "|seen";
        // Read before the stamp below so SceneRules.revisit sees the previous visit day, not
        // today.
        Long last = state.data().regrow().get(seenKey);
        if (SceneRules.revisit(today, last)) {
            Telemetry.note(server, "islets_revisit", isletKey, player);
        }
        // Writes only when the day changed, so repeated arrivals on one day cost no state update.
        if (last == null || last != today) state.update(b -> b.regrow(seenKey, today));
        // Scenes hold kinds, not islets: a second islet of an already seen kind stops here without
        // cues or telemetry.
        if (state.data().scenes().contains(kind)) return;
        state.update(b -> b.scene(kind));
        // The arrival beat plays on the first arrival of each kind
        Telemetry.note(server, "scene", kind, player);
        Telemetry.marker(server, "explore", player);
        Cues.emit(level, player.blockPosition(), "NOTABLE", "islet.arrive");
        // The arriving crew learns one knowledge atom
        Links.atom(server, "stand:" + kind);
        });
    }
}
