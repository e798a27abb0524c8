// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: who a mob may target or
// follow: alive, within range, not a spectator (nor, for combat, a creative player or an invulnerable one), and the
// selector's test.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TargetingConditions {
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }

    private final boolean combat;
    private double range = -1.0;
    private Selector selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Selector selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(ServerLevel level, LivingEntity source, LivingEntity target) {
        if (source == target || !target.isAlive() || target.isSpectator()) return false;
        if (combat && (target.isInvulnerable() || target instanceof Player p && p.isCreative())) return false;
        // Uses the plain range; Minecraft's scales it by the target's visibility and checks line
        // of sight.
        if (range > 0 && source != null && source.distanceToSqr(target) > range * range) return false;
        return selector == null || selector.test(target, level);
    }
}
