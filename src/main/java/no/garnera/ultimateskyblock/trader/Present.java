/*
 * Pairs a trader entity with its persona and a resident flag, and routes visit data to the store
 * that owns it: Residents for resident traders, and the shared TraderState visit for the docked
 * current trader. find and all look traders up by persona, while of classifies an entity that is
 * already at hand.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public record Present(WanderingTrader entity, Persona persona, boolean resident) {
    public static @Nullable Present of(MinecraftServer server, WanderingTrader trader) {
        Persona persona = Trader.visitor(server, trader);
        // A trader counts as resident whenever it is not the current docked trader; a null persona
        // means the entity is not a visitor.
        return persona == null ? null : new Present(trader, persona, !Trader.isCurrent(server, trader));
    }

    /**
     * Returns null outside skyblock. The docked trader is searched across all levels first, and
     * only if it is this persona and loaded; otherwise the persona's resident entity is used, or
     * null if there is none.
     */
    public static @Nullable Present find(MinecraftServer server, Persona persona) {
        if (!SkyblockState.isSkyblock(server)) {
            return null;
        }
        TraderState state = TraderState.get(server);
        if (state.current() != null && state.visit().who() == persona) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(state.current()) instanceof WanderingTrader docked) {
                    return new Present(docked, persona, false);
                }
            }
        }
        WanderingTrader resident = Residents.entity(server, persona);
        return resident == null ? null : new Present(resident, persona, true);
    }

    /**
     * Gives at most one Present per persona, in the declaration order of Persona.
     */
    public static List<Present> all(MinecraftServer server) {
        List<Present> out = new ArrayList<>();
        for (Persona persona : Persona.values()) {
            Present present = find(server, persona);
            if (present != null) {
                out.add(present);
            }
        }
        return out;
    }

    public TraderState.Visit visit(TraderState state) {
        return resident ? Residents.visit(entity) : state.visit();
    }

    void setVisit(TraderState state, TraderState.Visit visit) {
        if (resident) {
            Residents.setVisit(entity, visit);
        } else {
            state.setVisit(visit);
        }
    }
}
