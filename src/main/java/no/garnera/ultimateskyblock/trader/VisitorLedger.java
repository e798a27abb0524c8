package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.RunOver;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.run.RunStats;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Records each run's visitor facts into the series ledger, and has a
 *  visitor recall a line from earlier runs on its first arrival. The
 *  lines themselves live in {@link LedgerLines}. */
public final class VisitorLedger {

    private VisitorLedger() {
    }

    public static void register() {
        //a run that ends without victory still gets its account; an
        //abandoned run is recorded apart from any other end
        RunOver.listen((server, reason) -> record(server, RunStats.ABANDONED.equals(reason)
                ? 2 : 1));
        //keeps the cause of the latest player death for the ledger
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only player deaths are kept, and only while the ledger is active.
            if (entity instanceof ServerPlayer player && active(player.level().getServer())) {
                // The cause comes from the damage type's key id, or an empty string when the type
                // has no key. It also notes whether the killer was a Monster.
                int cause = LedgerLines.cause(source.typeHolder().unwrapKey()
                        .map(k -> k.identifier().toString()).orElse(""), source.getEntity() instanceof Monster);
                VisitorsState.get(player.level().getServer()).update(d -> d.withLastDeath(cause));
            }
        });
        Arrival.listen(VisitorLedger::remember);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LedgerFacts.resetWarning());
    }

    private static boolean active(MinecraftServer server) {
        // The ledger is active only on a skyblock server with regard enabled. A null server counts
        // as inactive.
        return server != null && SkyblockConfig.get().regardEnabled && SkyblockState.isSkyblock(server);
    }

    /** Records the run as won. */
    public static void victory(MinecraftServer server) {
        // End code 4 marks a win. RunOver passes 2 for an abandoned run and 1 for any other end.
        record(server, 4);
    }

    /** Writes this run's facts into the series ledger. */
    public static void record(MinecraftServer server, int end) {
        // When the ledger is not active, nothing is recorded for any end, including a victory.
        if (!active(server)) {
            return;
        }
        SkyblockState world = SkyblockState.get(server);
        Map<String, Integer> ranks = new HashMap<>();
        int housed = 0;
        // Collects each persona's regard rank and counts how many personas are housed.
        for (Persona persona : Persona.values()) {
            ranks.put(persona.id(), Regard.rank(server, persona));
            housed += Homes.housed(server, persona) ? 1 : 0;
        }
        TeamState team = TeamState.get(server);
        Map<String, Long> facts = LedgerLines.facts(end,
                VisitorsState.peek(server).data().lastDeath(), team.openTier(),
                team.lastDawn(), ranks, housed, EaterStage.mended(server), EaterStage.ordinal(server));
        //a victory already recorded for this run is never overwritten by
        //a later end
        if (end != 4
                && LedgerFacts.of(world.series(), world.run()).getOrDefault(LedgerLines.END, 0L) == 4L) {
            facts.remove(LedgerLines.END);
        }
        LedgerFacts.put(world.series(), world.run(), facts);
    }

    /** A persona's first arrival this world: marks it remembered and has
     *  it say a line picked from the previous runs' facts. */
    private static void remember(MinecraftServer server, Persona persona) {
        // A persona speaks only once per world. Its id in the remembered list blocks any repeat.
        if (!active(server) || VisitorsState.peek(server).data().remembered().contains(persona.id())) {
            return;
        }
        SkyblockState world = SkyblockState.get(server);
        // The persona is marked remembered before a line is picked. A first arrival with no
        // fitting line therefore still uses up its turn.
        VisitorsState.get(server).update(d -> {
            List<String> said = new ArrayList<>(d.remembered());
            said.add(persona.id());
            return d.withCarry(d.carryApplied(), said);
        });
        String key = LedgerLines.pick(LedgerFacts.last(world.series(), world.run()),
                Math.max(0, world.run() - 1), persona.id());
        // A null key means no line fits, so nothing is said and no cue sounds.
        if (key == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.visitor_says",
                    Visitors.name(persona), Component.translatable("remember.ultimateskyblock."
                            + persona.id() + "." + key)));
        }
        //the cue sounds at the hitching post, or at the world spawn without one
        GlobalPos post = TraderState.get(server).post();
        Cues.emit(server.overworld(),
                post == null ? server.overworld().getRespawnData().pos() : post.pos(),
                "NOTABLE", "ledger.remember");
        Timeline.note(server, "ledger_line",
                persona.id() + ":" + key, null);
    }
}
