package no.garnera.ultimateskyblock.client.fishing;

import net.minecraft.client.Minecraft;

import no.garnera.ultimateskyblock.client.skill.ClientSkills;
import no.garnera.ultimateskyblock.fishing.TackleBox;
import no.garnera.ultimateskyblock.skill.Perk;

/**
 * Gives the angling perks their client-side checks, which common code cannot
 * make itself.
 */
public final class AnglingPerksClient {
    private AnglingPerksClient() {}

    public static void register() {
        // Only the local player counts on this client.
        TackleBox.clientSeats(player -> player == Minecraft.getInstance().player);
        // The tackle box bag applies to the local player once the perk is known.
        TackleBox.clientBag(player -> player == Minecraft.getInstance().player
                && ClientSkills.has(Perk.TACKLE_BOX));
    }
}
