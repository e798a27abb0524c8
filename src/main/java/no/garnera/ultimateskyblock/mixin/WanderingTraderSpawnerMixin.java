/*
 * On SkyBlock servers, replaces the vanilla spawner's tick with Trader.tick; on any other server
 * the hook does nothing and vanilla spawning runs as usual.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;

import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On SkyBlock worlds the vanilla trader spawner is skipped and Trader
 * schedules the wandering trader instead.
 */
@Mixin(WanderingTraderSpawner.class)
public class WanderingTraderSpawnerMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$tick(ServerLevel level, boolean spawnEnemies, CallbackInfo ci) {
        if (SkyblockState.isSkyblock(level.getServer())) {
            // cancel only marks the callback; the vanilla tick body is skipped once this hook
            // returns, after Trader.tick has run.
            ci.cancel();
            Trader.tick(level);
        }
    }
}
