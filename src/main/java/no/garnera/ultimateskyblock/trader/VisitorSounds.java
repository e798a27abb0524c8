package no.garnera.ultimateskyblock.trader;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The visitors' sounds and cues, named "visitor.<persona>.<event>". */
public final class VisitorSounds {

    public static final int IDLE_INTERVAL = 900;
    //entity tag marking that the motif has already played
    private static final String MOTIF_TAG = "ultimateskyblock_motif";

    //every known cue id; cueId rejects any other
    private static final Set<String> CUES = Set.of(
            "visitor.tamsin.arrive", "visitor.tamsin.idle", "visitor.tamsin.yes", "visitor.tamsin.no", "visitor.tamsin.thanks", "visitor.tamsin.depart", "visitor.tamsin.motif",
            "visitor.ness.arrive", "visitor.ness.idle", "visitor.ness.yes", "visitor.ness.no", "visitor.ness.thanks", "visitor.ness.depart", "visitor.ness.motif",
            "visitor.mira.arrive", "visitor.mira.idle", "visitor.mira.yes", "visitor.mira.no", "visitor.mira.thanks", "visitor.mira.depart", "visitor.mira.motif",
            "visitor.pell.arrive", "visitor.pell.idle", "visitor.pell.yes", "visitor.pell.no", "visitor.pell.thanks", "visitor.pell.depart", "visitor.pell.motif");

    //events cued as MAJOR; all others are NOTABLE
    private static final Set<String> BIG = Set.of("arrive", "motif");

    private VisitorSounds() {
    }

    /** The persona behind a trader, or null outside a skyblock server level
     *  or when the trader isn't a visitor. */
    public static @Nullable Persona of(WanderingTrader trader) {
        if (trader.level() instanceof ServerLevel level && SkyblockState.isSkyblock(level.getServer())) {
            return Trader.visitor(level.getServer(), trader);
        }
        return null;
    }

    /** The visitor's sound for an event name ("yes"), or null when the
     *  trader isn't a visitor. Throws on an unknown cue. */
    public static @Nullable SoundEvent event(WanderingTrader trader, String event) {
        Persona persona = of(trader);
        return persona == null ? null : Signals.sound(cueId(persona, event));
    }

    /** The cue id for a persona's event; throws on ids outside {@link #CUES}. */
    public static String cueId(Persona persona, String event) {
        String id = "visitor." + persona.id() + "." + event;
        if (!CUES.contains(id)) {
            // Callers passing an event name not in CUES get an exception rather than a silent
            // missing sound.
            throw new IllegalArgumentException("no visitor cue " + id);
        }
        return id;
    }

    /** Emits a persona's cue at a position; arrivals and the motif are major. */
    public static void cue(ServerLevel level, BlockPos pos, Persona persona, String event) {
        String tier = BIG.contains(event) ? "MAJOR" : "NOTABLE";
        Cues.emit(level, pos, tier, cueId(persona, event));
    }

    /** Plays the motif once per entity, guarded by its tag. */
    static void motif(ServerLevel level, Entity visitor, Persona persona) {
        // addTag returns false when the tag is already present, so the motif plays at most once
        // until newDay clears the tag.
        if (visitor.addTag(MOTIF_TAG)) {
            cue(level, visitor.blockPosition(), persona, "motif");
        }
    }

    /** Clears the motif tag so the motif can play again. */
    static void newDay(Entity resident) {
        resident.removeTag(MOTIF_TAG);
    }

    /** A greeted visitor plays its motif, if not already played. */
    static void greeted(WanderingTrader trader) {
        Persona persona = of(trader);
        // The trader is checked again for a server level, because the persona lookup alone does
        // not give one to play the cue in.
        if (persona != null && trader.level() instanceof ServerLevel level) {
            motif(level, trader, persona);
        }
    }

}
