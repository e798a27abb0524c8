// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.FakePlayer: a server player that no real client controls (machines, automation).
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }
}
