package no.garnera.ultimateskyblock.boss.encounter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.Bosses;

/**
 * The Evoker Captain: raises a given mob as this boss through {@link BossRise}, unless one is already
 * alive.
 */
public final class EvokerCaptain {
    /** The boss id that rises here. */
    public static final String ID = "evoker_captain";

    private EvokerCaptain() {}

    /** Raises {@code evoker} as the captain; true when it became this boss. */
    public static boolean raised(ServerLevel level, Mob evoker) {
        // A missing row or a living captain leaves the given mob untouched and returns false.
        Bosses.Def def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
        if (def == null || EncounterKit.alive(level.getServer(), ID)) return false;
        BossRise.raise(level, def, evoker);
        return Bosses.of(evoker).filter(id -> ID.equals(id)).isPresent();
    }
}
