package no.garnera.ultimateskyblock.pact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Saved pact state: whether pacts are sealed, which pacts, the crew size they were sealed for, the ticks counted in the
 * current window, and whether that window has been checked.
 */
public class PactState extends LazyData {

    /**
     * Every field is optional with a default, so data missing any key still loads as a fresh state
     * for that field.
     */
    public static final Codec<PactState> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.BOOL.optionalFieldOf("sealed", false).forGetter(p -> p.sealed),
        Codec.STRING.listOf().optionalFieldOf("pacts", List.of()).forGetter(p -> new ArrayList<>(p.pacts)),
        Codec.LONG.optionalFieldOf("window_ticks", 0L).forGetter(p -> p.windowTicks),
        Codec.BOOL.optionalFieldOf("checked", false).forGetter(p -> p.checked),
        Codec.INT.optionalFieldOf("sealed_crew", 0).forGetter(p -> p.sealedCrew)
    ).apply(i, (sealed, pacts, window, checked, sealedCrew) ->
        new PactState(sealed, pacts, window, checked, sealedCrew))
    );

    /**
     * PactState::new supplies the fresh, unsealed state when nothing is saved yet.
     */
    public static final SavedDataType<PactState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "pacts"), PactState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private boolean sealed;
    private final List<String> pacts;
    private long windowTicks;
    /** Whether the current window has been checked. */
    private boolean checked;
    /** How many players the pacts were sealed for. */
    private int sealedCrew;

    /** Fresh state: nothing sealed, nothing checked. */
    public PactState() {
        this(false, List.of(), 0L, false, 0);
    }

    private PactState(boolean sealed, List<String> pacts, long windowTicks, boolean checked, int sealedCrew) {
        this.sealedCrew = sealedCrew;
        this.sealed = sealed;
        // Copied into a mutable list because seal and reset clear and refill it, and decoded or
        // List.of lists may be immutable.
        this.pacts = new ArrayList<>(pacts);
        this.windowTicks = windowTicks;
        this.checked = checked;
    }

    /** The server's pact state, loaded on first use. */
    public static PactState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Whether pacts have been sealed. */
    public boolean sealed() {
        return sealed;
    }

    /**
     * The sealed pacts, or {@link ActivePacts#NONE} when nothing is sealed.
     */
    public ActivePacts active() {
        // Stored ids stay even if sealed is false, yet are ignored then; reset clears them anyway.
        return sealed ? ActivePacts.ofIds(pacts) : ActivePacts.NONE;
    }

    /** How many players the pacts were sealed for. */
    public int sealedCrew() {
        return sealedCrew;
    }

    /** Seals the pacts with a crew size of 0; returns false if pacts are already sealed. */
    public boolean seal(ActivePacts pacts) {
        // Crew 0 means heatFor gives every pact its base heat.
        return seal(pacts, 0);
    }

    /**
     * Seals the pacts for {@code crew} players; returns false and changes nothing if pacts are already sealed.
     */
    public boolean seal(ActivePacts pacts, int crew) {
        // Sealing happens once; reset is the only way to seal again.
        if (sealed) {
            return false;
        }
        this.sealed = true;
        this.sealedCrew = crew;
        this.pacts.clear();
        this.pacts.addAll(pacts.ids());
        // Every mutator marks dirty so the change is written at the next save.
        setDirty();
        return true;
    }

    /** The ticks counted in the current window. */
    public long windowTicks() {
        return windowTicks;
    }

    /**
     * Accumulates across calls; only reset sets it back to 0.
     */
    public void addWindowTicks(long ticks) {
        this.windowTicks += ticks;
        setDirty();
    }

    /** Whether the current window has been checked. */
    public boolean checked() {
        return checked;
    }

    public void markChecked() {
        this.checked = true;
        setDirty();
    }

    /** Clears the checked flag; the sealed pacts stay. */
    public void forgetChecked() {
        this.checked = false;
        setDirty();
    }

    /**
     * Unseals the pacts and clears the crew size and window ticks.
     */
    public void reset() {
        // Leaves the checked flag as it was; forgetChecked clears that separately.
        this.sealed = false;
        this.sealedCrew = 0;
        this.pacts.clear();
        this.windowTicks = 0L;
        setDirty();
    }
}
