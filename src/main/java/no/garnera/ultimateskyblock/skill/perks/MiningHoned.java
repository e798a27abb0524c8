package no.garnera.ultimateskyblock.skill.perks;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.SkillState;

/**
 * Honed mining perks read by their owner's UUID, for the perks that keep working while the owner is
 * away (a Stone Cache crate reached by someone else).
 */
public final class MiningHoned {

    /**
     * The class keeps no state; each check reads the server's perk choices and skill state afresh.
     */
    private MiningHoned() {}

    /** Whether the owner holds the perk and has it honed; the owner may be offline. */
    public static boolean honed(MinecraftServer server, UUID owner, Perk perk) {
        // The perk must be both chosen and recorded as honed for it to count.
        return PerkChoices.has(server, owner, perk)
                && SkillState.get(server).of(owner).honed().contains(perk.id());
    }
}
