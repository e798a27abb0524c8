package no.garnera.ultimateskyblock.boss.encounter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.Bosses;

/**
 * The Red-Moon Herald: raises a given mob as this boss through {@link BossRise} when its row is live.
 */
public final class HeraldEncounter {
    /** The boss id that answers here. */
    public static final String ID = "red_moon_herald";

    private HeraldEncounter() {}

    /** Raises {@code mob} as the Herald if the row is live. */
    public static void raised(ServerLevel level, Mob mob) {
        // With no live row the mob is left as it was; unlike the others, there is no alive check
        // and no result.
        Bosses.def(ID).filter(Bosses.Def::live).ifPresent(def -> BossRise.raise(level, def, mob));
    }
}
