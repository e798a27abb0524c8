package no.garnera.ultimateskyblock.trader;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/** What a used Introduction gives, and to which resident: it unlocks
 *  Mira, then Ness, and pays reputation once both are open. */
public final class Introduction {

    private Introduction() {}

    /** Mira first, then Ness; {@code null} once both are open. */
    public static @Nullable Persona pick(boolean miraOpen, boolean nessOpen) {
        // The order is fixed: Mira must be open before Ness can be picked.
        if (!miraOpen) return Persona.MIRA;
        return nessOpen ? null : Persona.NESS;
    }

    /** Spend one Introduction: unlock the next resident, or earn the
     *  letter's reputation if both are already open. Returns the line
     *  to show. */
    public static Component apply(MinecraftServer server, ServerPlayer player) {
        TraderState state = TraderState.get(server);
        Persona who = pick(state.unlocked(Persona.MIRA), state.unlocked(Persona.NESS));
        // With both open, the letter pays reputation and nothing is unlocked.
        if (who == null) {
            int letter = SkyblockConfig.get().rewardLetterReputation;
            Reputation.earn(server, letter,
                    Reputation.Source.LETTER, player);
            return Component.translatable("message.ultimateskyblock.effect_letter", letter);
        }
        Visitors.unlock(server, who);
        Telemetry.note(server, "intro_given", who.id(), player);
        Cues.emit(player.level(), player.blockPosition(), "NOTABLE", "intro.given");
        return Component.translatable("message.ultimateskyblock.effect_introduction", Visitors.name(who));
    }
}
