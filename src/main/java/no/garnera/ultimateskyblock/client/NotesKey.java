package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.network.NotesPayload;

/** The notes bind: resolves what the crosshair is on and asks the server for that target's notes. */
public final class NotesKey {

    private NotesKey() {}

    public static void press(Minecraft client) {
        HitResult hit = client.hitResult;
        NotesPayload payload;
        // A miss also comes back as a BlockHitResult, so its type is checked to skip empty air.
        if (hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            payload = new NotesPayload(NotesPayload.Kind.BLOCK, block.getBlockPos(), -1);
        } else if (hit instanceof EntityHitResult entity) {
            // Entities are sent by network id with a zero position; blocks send their position
            // with id -1.
            payload = new NotesPayload(NotesPayload.Kind.ENTITY, BlockPos.ZERO, entity.getEntity().getId());
        } else {
            // NONE is still sent, so the server can answer a press aimed at nothing.
            payload = new NotesPayload(NotesPayload.Kind.NONE, BlockPos.ZERO, -1);
        }
        // Servers without the notes channel: just ignore the key there.
        if (ClientPlayNetworking.canSend(NotesPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }
}
