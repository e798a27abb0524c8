/*
 * Supplies look-at lines for a hitching post block: a cake line when a festival is on its eve or
 * noticed today, and a bell line while the team's summons counter is positive. Looking at any
 * other target gives an empty list.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.festival.FestivalCalendar;
import no.garnera.ultimateskyblock.festival.Festivals;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

public final class PostLines implements LookAt.Provider {
    private static final String LOOK = "look.ultimateskyblock.";

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        return target.pos() != null && level.getBlockState(target.pos()).getBlock() instanceof HitchingPostBlock
                ? provide(level.getServer())
                : List.of();
    }

    public static List<LookLine> provide(MinecraftServer server) {
        List<LookLine> out = new ArrayList<>();
        FestivalCalendar.Kind tomorrow = Festivals.eve(server);
        // Today is checked only when there is no eve, so an eve always wins. Any festival kind
        // other than FAIR is shown with the lantern keys.
        FestivalCalendar.Kind today = tomorrow == FestivalCalendar.Kind.NONE ? Festivals.noticed(server)
                : FestivalCalendar.Kind.NONE;
        if (tomorrow != FestivalCalendar.Kind.NONE || today != FestivalCalendar.Kind.NONE) {
            boolean eve = tomorrow != FestivalCalendar.Kind.NONE;
            // The kind decides the name and scores keys, while eve or today decides the wording
            // and state keys, e.g. "festival.tomorrow" with "festival.fair" and "state.eve".
            String festival = (eve ? tomorrow : today) == FestivalCalendar.Kind.FAIR ? "fair" : "lantern";
            out.add(new LookLine(
                    new ItemStack(Items.CAKE),
                    Component.translatable(LOOK + "festival." + (eve ? "tomorrow" : "today"),
                            Component.translatable(LOOK + "festival." + festival),
                            Component.translatable(LOOK + "festival." + festival + ".scores")),
                    Component.translatable(LOOK + "state." + (eve ? "eve" : "today"))));
        }
        if (TeamState.get(server).counter(Visitors.SUMMONS) > 0L) {
            out.add(new LookLine(
                    new ItemStack(Items.BELL),
                    Component.translatable(LOOK + "post.summons"),
                    Component.translatable(LOOK + "state.held")));
        }
        return out;
    }
}
