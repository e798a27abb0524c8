package no.garnera.ultimateskyblock.hall;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.ui.HoldLine;

/** The hall's link to the threat that holds it, and the line that names the holder. */
final class Holds {
    private Holds() {}

    /**
     * Delegates to Threat.holder.
     */
    static Optional<String> holder(MinecraftServer server) {
        return Threat.holder(server);
    }

    /**
     * Builds the line through HoldLine.of.
     */
    static net.minecraft.network.chat.Component line(String holder) {
        return HoldLine.of(holder);
    }
}
