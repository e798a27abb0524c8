/*
 * Builds the look-at lines shown while a player looks at a charter hook, returning an empty list
 * for any other target. The first line describes the hook itself: the hung banner's charter with
 * its active or idle state, or else a generic charter icon with the hook's open or closed state. A
 * hook with the OFFER state then gets a second line naming the charter on offer and its price.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.PostObjects;

/** The charter hook's look-at: the banner hung on it and whether its charter is live, or that the
 *  hook is open or closed, and the charter on offer when the hook shows one. */
public final class CharterHookLines implements LookAt.Provider {
    private static final String LOOK = "look.ultimateskyblock.";

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // Shows lines only when looking at a charter hook.
        if (target.pos() == null) return List.of();
        BlockState state = level.getBlockState(target.pos());
        if (!(state.getBlock() instanceof CharterHookBlock)) return List.of();
        MinecraftServer server = level.getServer();
        List<LookLine> out = new ArrayList<>();
        // A hook whose block entity reports an empty charter, whether no banner hangs or the
        // banner lacks the charter component, falls through to the open or closed line.
        if (level.getBlockEntity(target.pos()) instanceof CharterHookBlockEntity hook && !hook.charter().isEmpty()) {
            String charter = hook.charter();
            // A copy is given to the line, so the icon is a separate stack from the banner the
            // hook holds.
            out.add(new LookLine(hook.banner().copy(),
                    Component.translatable("charter.ultimateskyblock." + charter),
                    Component.translatable(LOOK + "state." + (Charters.active(server, charter) ? "active" : "idle"))));
        } else {
            out.add(new LookLine(new ItemStack(ModItems.CHARTER),
                    Component.translatable(LOOK + "hook." + (state.getValue(CharterHookBlock.OPEN) ? "open" : "closed")),
                    Component.empty()));
        }
        // Only the hook in the OFFER state adds a second line, after the hook's own line.
        if (state.getValue(CharterHookBlock.OFFER)) {
            String offered = PostObjects.offered(server, TraderState.get(server));
            // When no charter is returned as offered, no offer line is added and only the hook's
            // own line shows.
            if (offered != null) {
                out.add(new LookLine(Charters.banner(offered),
                        Component.translatable(LOOK + "hook.offer", Component.translatable("charter.ultimateskyblock." + offered),
                                Charters.price(TraderState.get(server))),
                        Component.translatable(LOOK + "state.offer")));
            }
        }
        return out;
    }
}
