/*
 * Intercepts custom click-action packets from in-game players. A packet carrying
 * StorehouseLectern's FIND id is handed to StorehouseLectern.find on the server thread and kept
 * from vanilla handling. All other packets, and listeners from other connection phases, go through
 * as before.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import no.garnera.ultimateskyblock.auto.StorehouseLectern;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public class CustomClickActionMixin {

    @Shadow @Final protected MinecraftServer server;

    @Inject(method = "handleCustomClickAction(Lnet/minecraft/network/protocol/common/ServerboundCustomClickActionPacket;)V",
            at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$storehouse(ServerboundCustomClickActionPacket packet, CallbackInfo ci) {
        // The type check limits this to game-phase connections, which are the ones that carry a
        // player.
        if ((Object) this instanceof ServerGamePacketListenerImpl game
                && StorehouseLectern.FIND.equals(packet.id())) {
            ServerPlayer player = game.player;
            // server.execute queues the search on the server's main thread, with the player and
            // payload captured now. Cancelling keeps vanilla from also handling the packet.
            server.execute(() -> StorehouseLectern.find(player, packet.payload()));
            ci.cancel();
        }
    }
}
