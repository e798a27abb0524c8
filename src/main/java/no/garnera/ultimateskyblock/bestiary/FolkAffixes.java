/*
 * Applies the wisp and toll affixes to a live elite mob on each call, with FolkAffixRules making
 * the decisions and SkyblockConfig supplying light level, periods, radius and effect durations. A
 * mob may carry both affixes, and each is handled independently within one timed "lore.tick"
 * block. Wisp's cue and slowness act on the mob itself, while toll's warning cue comes from the
 * mob and its slowness lands on players in the same level.
 */
package no.garnera.ultimateskyblock.bestiary;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.lore.Cues;

/**
 * The two folk affixes' world effects: wisp cues and is slowed by block
 * light; toll warns with a cue and then slows nearby players.
 */
public final class FolkAffixes {
    private FolkAffixes() {}

    /** Per-mob, gated on game time. */
    static void tick(ServerLevel level, Mob mob, Elites.Elite elite, long gameTime) {
        // Returning here skips the perf timer and the config read for elites that carry neither
        // affix.
        if (!elite.has(Affix.WISP) && !elite.has(Affix.TOLL)) {
            return;
        }
        try (var t = no.garnera.ultimateskyblock.core.Perf.time("lore.tick")) {
            var cfg = SkyblockConfig.get();

            if (elite.has(Affix.WISP)) {
                var pos = mob.blockPosition();
                // The wisp cue fires every fourth tick and the light check once every 20 ticks, so
                // at gameTime 40 both run and at 44 only the cue does.
                if (gameTime % 4 == 0) {
                    Cues.emit(level, pos, "MINOR", "elite.wisp");
                }
                if (gameTime % 20 == 0
                        && FolkAffixRules.wispSlowed(
                                level.getBrightness(LightLayer.BLOCK, pos), cfg.wispLightLevel)) {
                    // Amplifier 0 is the weakest slowness; ambient is true and particles are
                    // hidden.
                    mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, cfg.wispSlowTicks, 0, true, false));
                }
            }

            if (elite.has(Affix.TOLL)) {
                // With tollTicks 200 the warning fires at 180, 380, … and the strike at 200, 400,
                // …, one second apart; if tollTicks is 20 both tests match the same tick and the
                // else-if lets only the warning fire.
                if (FolkAffixRules.tollWarn(gameTime, cfg.tollTicks)) {
                    Cues.emit(level, mob.blockPosition(), "NOTABLE", "elite.toll");
                } else if (FolkAffixRules.tollNow(gameTime, cfg.tollTicks)) {
                    for (var p : level.getServer().getPlayerList().getPlayers()) {
                        // Every online player is scanned but only those in this same level count;
                        // the rule then spares sneakers, the dead and spectators, and compares
                        // squared distance with radius squared.
                        if (p.level() == level
                                && FolkAffixRules.tollAffects(p.isShiftKeyDown(), p.isAlive(), p.isSpectator(),
                                        p.distanceToSqr(mob), cfg.tollRadius)) {
                            p.addEffect(new MobEffectInstance(
                                    MobEffects.SLOWNESS, cfg.tollSlowTicks, 0, true, true));
                        }
                    }
                }
            }
        }
    }
}
