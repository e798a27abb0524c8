// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed entity selector
// (a player name, or @s / @p for the source's own player).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public String text() { return text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // Here @p is always the source's own player; the game picks the nearest player.
        if (text.equals("@s") || text.equals("@p")) return source.getPlayerOrException();
        ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
        if (p == null) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return p;
    }
}
