package no.garnera.ultimateskyblock.bestiary;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.team.CrewScale;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Scales bosses up with the crew nearby, once per boss on the first hit from a player. */
public final class BossScale {
    private static final Identifier SCALE = Identifier.fromNamespaceAndPath("ultimateskyblock", "crew_scale");

    private BossScale() {
    }

    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Always returns true, so scaling never cancels the hit; only damage whose source
            // entity is a player triggers it.
            if (isBoss(entity) && source.getEntity() instanceof Player) apply(entity);
            return true;
        });
    }

    private static boolean isBoss(LivingEntity entity) {
        return entity.getType() == EntityTypes.ELDER_GUARDIAN
                || entity.getType() == EntityTypes.WITHER
                || entity.getType() == EntityTypes.ENDER_DRAGON
                || Bosses.of(entity).isPresent();
    }

    /** Boosts a boss's max health for the crew near it; does nothing if the boss is already scaled. */
    public static void apply(LivingEntity boss) {
        var cfg = SkyblockConfig.get();
        if (!(boss.level() instanceof ServerLevel level)
                || !cfg.crewscaleEnabled || !SkyblockState.isSkyblock(level.getServer())) return;
        AttributeInstance health = boss.getAttribute(Attributes.MAX_HEALTH);
        // The SCALE modifier doubles as the already-scaled marker, so each boss is scaled at most
        // once.
        if (health == null || health.hasModifier(SCALE)) return; // no instance, or already scaled
        // The dragon is counted without a position.
        BlockPos near = boss.getType() == EntityTypes.ENDER_DRAGON ? null : boss.blockPosition();
        // A null position is passed for the dragon, so crew size is not limited to its location.
        int crew = CrewScale.size(level.getServer(), level, near, cfg.bossCrewRadiusBlocks);
        double factor = CrewScale.scaled(cfg.bossCrewHealthFactor, crew);
        // The current health fraction is taken before the modifier raises max health, then
        // reapplied: 50 of 200 with factor 2 becomes 100 of 400.
        float fraction = boss.getHealth() / boss.getMaxHealth(); // keep the fight where it stands
        // ADD_MULTIPLIED_TOTAL with factor - 1 multiplies the total by factor, so a factor of 1.0
        // leaves health unchanged.
        health.addPermanentModifier(new AttributeModifier(SCALE, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        boss.setHealth(boss.getMaxHealth() * fraction);
    }
}
