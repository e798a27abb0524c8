package no.garnera.ultimateskyblock.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Mastery XP per player and skill, with markers for rank rewards and endowments. Data written
 * by a newer schema is left untouched.
 */
public class MasteryState extends LazyData {
    public static final int SCHEMA = 1;

    private final int schema;

    private final Map<String, Map<String, Long>> xp = new HashMap<>();
    private final Set<String> given = new LinkedHashSet<>();
    /** One marker per player and skill, so the endowment is granted only once. */
    private final Set<String> endowed = new LinkedHashSet<>();

    public MasteryState() {
        this(SCHEMA, Map.of(), List.of(), List.of());
    }

    private MasteryState(int schema, Map<String, Map<String, Long>> xp,
            List<String> given, List<String> endowed) {
        // A missing or non-positive schema, as in data saved before the field existed, is read as
        // the current schema.
        this.schema = schema <= 0 ? SCHEMA : schema;
        // Inner maps are copied into HashMaps because the decoded maps may be immutable and setXp
        // writes into them.
        xp.forEach((player, skills) -> this.xp.put(player, new HashMap<>(skills)));
        this.given.addAll(given);
        this.endowed.addAll(endowed);
    }

    /** Data written by a newer schema; this build does not change it. */
    public boolean newer() {
        return schema > SCHEMA;
    }

    public static final Codec<MasteryState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(s -> s.schema),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("xp", Map.of()).forGetter(s -> s.xp),
            Codec.STRING.listOf().optionalFieldOf("given", List.of())
                    .forGetter(s -> List.copyOf(s.given)),
            Codec.STRING.listOf().optionalFieldOf("endowed", List.of())
                    .forGetter(s -> List.copyOf(s.endowed))
    ).apply(i, MasteryState::new));

    public static final SavedDataType<MasteryState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "mastery"),
            MasteryState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public static MasteryState get(MinecraftServer server) {
        return LazyData.lazy(server, TYPE);
    }

    public long xp(UUID player, String skill) {
        return xp.getOrDefault(player.toString(), Map.of()).getOrDefault(skill, 0L);
    }

    public void setXp(UUID player, String skill, long value) {
        // Writes are refused under a newer schema so its data is saved back unchanged.
        if (newer()) return;
        xp.computeIfAbsent(player.toString(), k -> new HashMap<>()).put(skill, value);
        setDirty();
    }

    /** Marks a rank rewarded; false when it was already handed out. */
    public boolean give(UUID player, String skill, int rank) {
        if (newer()) return false;
        // Reward markers are "player:skill:rank" strings; a duplicate add returns false, which
        // gives the once-only rule.
        boolean fresh = given.add(player + ":" + skill + ":" + rank);
        if (fresh) setDirty();
        return fresh;
    }

    /** One-time endowment per skill; false once it was already granted. */
    public boolean endow(UUID player, String skill) {
        if (newer()) return false;
        // Endowment markers are "player:skill"; refused under a newer schema so no grant happens
        // there.
        boolean fresh = endowed.add(player + ":" + skill);
        if (fresh) setDirty();
        return fresh;
    }
}
