// Stand-in for Minecraft's net.minecraft.server.Services: the server's outside services (only the name cache here).
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
