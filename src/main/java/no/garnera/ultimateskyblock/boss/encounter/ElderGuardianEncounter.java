package no.garnera.ultimateskyblock.boss.encounter;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Elder Guardian encounter: an Elder Guardian struck by a player is raised as this boss through
 * {@link BossRise}.
 */
public final class ElderGuardianEncounter {
    /** The boss id that rises here. */
    public static final String ID = "elder_guardian";

    private ElderGuardianEncounter() {}

    /**
     * Hooks damage: when a player's attack hits an Elder Guardian, try to raise it. Damage is always
     * allowed.
     */
    public static void register() {
        // Returning true always lets the hit land; the hook only piggybacks on player damage to
        // trigger the rise.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity.getType() == EntityTypes.ELDER_GUARDIAN && source.getEntity() instanceof Player && entity instanceof Mob elder) {
                raised(elder);
            }
            return true;
        });
    }

    /**
     * Raises this guardian as the boss unless it already is a boss; true when it is this boss. Nothing
     * happens when bosses are disabled, the world is not skyblock, or the row is not live.
     */
    public static boolean raised(Mob elder) {
        // An entity already carrying any boss id is never raised again; it counts only if that id
        // is this one.
        if (Bosses.of(elder).isPresent()) {
            return Bosses.of(elder).filter(id -> ID.equals(id)).isPresent();
        }
        if (!(elder.level() instanceof ServerLevel level)
                || !SkyblockConfig.get().bossesEnabled || !SkyblockState.isSkyblock(level.getServer())) {
            return false;
        }
        Bosses.Def def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
        if (def == null) return false;
        BossRise.raise(level, def, elder);
        // Checked after raise because the raise can be vetoed and leave the mob untouched.
        return Bosses.of(elder).filter(id -> ID.equals(id)).isPresent();
    }

}
