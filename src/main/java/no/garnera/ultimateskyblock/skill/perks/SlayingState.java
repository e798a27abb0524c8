package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * The Slaying branch's saved state: per-player jar and stone positions, the horn's night and the standing call.
 */
public class SlayingState extends LazyData {

    /**
     * One standing Horn's call - where and on which night it was blown, by whom, how many kills have come
     * in answer, whether the blower died, and what was called.
     */
    public record Call(ResourceKey<Level> dimension, BlockPos centre, long night, UUID blower, int kills,
        boolean died, String called) {

        /**
         * Optional fields default to 0 kills, not died and an empty called string, so older saves
         * missing them still load.
         */
        static final Codec<Call> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Call::dimension),
            BlockPos.CODEC.fieldOf("centre").forGetter(Call::centre),
            Codec.LONG.fieldOf("night").forGetter(Call::night),
            UUIDUtil.CODEC.fieldOf("blower").forGetter(Call::blower),
            Codec.INT.optionalFieldOf("kills", 0).forGetter(Call::kills),
            Codec.BOOL.optionalFieldOf("died", false).forGetter(Call::died),
            Codec.STRING.optionalFieldOf("called", "").forGetter(Call::called)
        ).apply(i, Call::new));

        /** A copy with the given kill count and death flag. */
        public Call with(int newKills, boolean newDied) {
            return new Call(dimension, centre, night, blower, newKills, newDied, called);
        }
    }

    public static final Codec<SlayingState> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("jars", Map.of()).forGetter(s -> s.jars),
        Codec.LONG.optionalFieldOf("horn_night", Long.MIN_VALUE).forGetter(s -> s.hornNight),
        Call.CODEC.optionalFieldOf("call").forGetter(s -> Optional.ofNullable(s.call)),
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("stones", Map.of()).forGetter(s -> s.stones)
    ).apply(i, (jars, hornNight, call, stones) -> new SlayingState(jars, hornNight, call, stones)));

    public static final SavedDataType<SlayingState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "slaying"),
        SlayingState::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Each player's jar position, keyed by player UUID string.
     */
    private final Map<String, GlobalPos> jars;
    /** The night the horn was last blown in; Long.MIN_VALUE until then. */
    private long hornNight;
    /** The one standing call, or null if there is none. */
    private @Nullable Call call;
    /** Each player's stone position, keyed by player UUID. */
    private final Map<String, GlobalPos> stones;

    public SlayingState() {
        this(Map.of(), Long.MIN_VALUE, Optional.empty(), Map.of());
    }

    private SlayingState(Map<String, GlobalPos> jars, long hornNight, Optional<Call> call,
                         Map<String, GlobalPos> stones) {
        // Copies into mutable maps, since the codec and the default constructor pass in immutable
        // ones.
        this.jars = new HashMap<>(jars);
        this.hornNight = hornNight;
        this.call = call.orElse(null);
        this.stones = new HashMap<>(stones);
    }

    public static SlayingState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static SlayingState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    public @Nullable GlobalPos jar(UUID player) {
        return jars.get(player.toString());
    }

    /** The whole jar map, read-only. */
    public Map<String, GlobalPos> jars() {
        return Collections.unmodifiableMap(jars);
    }

    public void setJar(UUID player, @Nullable GlobalPos position) {
        if (position == null) {
            // Only marks the state dirty when an entry was really removed.
            if (jars.remove(player.toString()) != null) {
                setDirty();
            }
        } else {
            jars.put(player.toString(), position);
            setDirty();
        }
    }

    public long hornNight() {
        return hornNight;
    }

    public @Nullable Call call() {
        return call;
    }

    /**
     * Sets the standing call, replacing any other; a non-null call also records its night as the horn night.
     */
    public void setCall(@Nullable Call call) {
        this.call = call;
        if (call != null) {
            hornNight = call.night();
        }
        // Always marks dirty, even when the call is cleared; clearing leaves hornNight unchanged.
        setDirty();
    }

    /** The player's stone position - {@code null} until set. */
    public @Nullable GlobalPos stone(UUID player) {
        return stones.get(player.toString());
    }

    public void setStone(UUID player, GlobalPos position) {
        // put returns the previous value, so an unchanged position does not mark the state dirty.
        if (!position.equals(stones.put(player.toString(), position))) {
            setDirty();
        }
    }

    /** Clears everything, the horn night included. */
    public void reset() {
        jars.clear();
        hornNight = Long.MIN_VALUE;
        call = null;
        stones.clear();
        setDirty();
    }
}
