/*
 * Replaces vanilla's initial spawn setup for a skyblock overworld. StarterIsland is handed the
 * level and its level data, and the call is wrapped in the same load-progress stage the listener
 * expects. The rest of the method is then cancelled.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.storage.ServerLevelData;

import no.garnera.ultimateskyblock.world.StarterIsland;
import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a skyblock overworld the initial spawn is the starter island instead of the vanilla
 * spawn search.
 */
@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {

	@Inject(method = "setInitialSpawn", at = @At("HEAD"), cancellable = true)
	private static void ultimateskyblock$starterIsland(ServerLevel level, ServerLevelData levelData,
	                                                   boolean spawnBonusChest, boolean isDebug,
	                                                   LevelLoadListener listener, CallbackInfo ci) {
		// Debug worlds and anything that is not a skyblock overworld keep vanilla's spawn search,
		// including its bonus chest.
		if (isDebug || !SkyblockWorldgen.isSkyblockOverworld(level)) {
			return;
		}
		// The start and finish calls must stay paired, because cancelling skips the stage
		// reporting vanilla would have done.
		listener.start(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN, 0);
		StarterIsland.create(level, levelData);
		listener.finish(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN);
		ci.cancel();
	}

}
