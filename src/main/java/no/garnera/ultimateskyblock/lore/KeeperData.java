package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// Keeper state persisted as an entity attachment: {@code watch} is the accumulated watch time and {@code state} one of calm, spared or hostile.
public record KeeperData(int schema, String id, int watch, String state) {
    public static final int SCHEMA = 1;

    public static final Codec<KeeperData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(KeeperData::schema),
            Codec.STRING.optionalFieldOf("id", "").forGetter(KeeperData::id),
            Codec.INT.optionalFieldOf("watch", 0).forGetter(KeeperData::watch),
            Codec.STRING.optionalFieldOf("state", KeeperRules.CALM).forGetter(KeeperData::state)
    ).apply(i, KeeperData::build));

    /**
     * This constructor always stamps the current SCHEMA.
     */
    public KeeperData(String id, int watch, String state) {
        this(SCHEMA, id, watch, state);
    }

    /// Payloads saved without a schema are lifted to the current one.
    private static KeeperData build(int schema, String id, int watch, String state) {
        // Math.max keeps a schema above SCHEMA as it is rather than lowering it.
        return new KeeperData(Math.max(schema, SCHEMA), id, watch, state);
    }

    public KeeperData withWatch(int watch) {
        // The with methods keep schema and id unchanged.
        return new KeeperData(schema, id, watch, state);
    }

    public KeeperData withState(String state) {
        return new KeeperData(schema, id, watch, state);
    }
}
