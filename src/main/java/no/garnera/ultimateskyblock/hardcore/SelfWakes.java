package no.garnera.ultimateskyblock.hardcore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

/**
 * Saved data of self-laid wakes: the standing keeps by player, and how many
 * have risen.
 */
public class SelfWakes extends LazyData {

  /** Schema of the data, migrated through {@link Schema}. */
  public static final int SCHEMA = 1;

  /** The distance, in blocks, within which a bed counts as in reach. */
  public static final double NUDGE_REACH = 6.0;

  /** One self-laid wake: where it is, its health, its rung and when it was laid. */
  public record Laid(
      ResourceKey<Level> dimension, BlockPos bed, int health, int rung, long at) {

    /**
     * Old data without rung reads as 1 and without at as 0.
     */
    public static final Codec<Laid> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(Laid::dimension),
                BlockPos.CODEC.fieldOf("bed").forGetter(Laid::bed),
                Codec.INT.fieldOf("health").forGetter(Laid::health),
                Codec.INT.optionalFieldOf("rung", 1).forGetter(Laid::rung),
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Laid::at))
            .apply(instance, Laid::new));
  }

  /**
   * Players are keyed by UUID string so the map round-trips through the string-keyed codec.
   */
  public static final Codec<SelfWakes> CODEC =
      RecordCodecBuilder.create(instance -> instance.group(
              Schema.FIELD.forGetter(d -> d.schema),
              Codec.unboundedMap(Codec.STRING, Laid.CODEC)
                  .optionalFieldOf("laid", java.util.Map.of()).forGetter(d -> d.laid),
              Codec.INT.optionalFieldOf("used", 0).forGetter(d -> d.used))
          .apply(instance, SelfWakes::new));

  public static final SavedDataType<SelfWakes> TYPE =
      new SavedDataType<>(
          Identifier.fromNamespaceAndPath("ultimateskyblock", "self_wakes"),
          SelfWakes::new,
          CODEC,
          DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

  private final int schema;

  private final Map<String, Laid> laid = new HashMap<>();
  private int used;

  public SelfWakes() {
    this.schema = SCHEMA;
  }

  private SelfWakes(int schema, Map<String, Laid> laid, int used) {
    // Loaded data never lowers its schema stamp, so data from a newer version stays marked newer
    // and is never written to.
    this.schema = Math.max(schema, SCHEMA);
    this.laid.putAll(laid);
    this.used = used;
  }

  public static SelfWakes get(MinecraftServer server) {
    return lazy(server, TYPE);
  }

  /** Whether a self wake may be laid now: alone, a mode set, the offering held, a bed in reach. */
  public static boolean ready(int online, int mode, boolean holdsOffering, double bedDistance) {
    // Any mode above 0 passes here; mayLay applies the mode's own rules.
    return online == 1 && mode > 0 && holdsOffering && bedDistance <= NUDGE_REACH;
  }

  /** Whether a later schema stamped this data; such data is not written to. */
  public boolean newer() {
    return Schema.newer(schema, SCHEMA);
  }

  /** The keep {@code player} has laid, if one stands. */
  public Optional<Laid> laid(UUID player) {
    return Optional.ofNullable(laid.get(player.toString()));
  }

  /** Every standing self-laid keep, by player id. */
  public Map<String, Laid> all() {
    // The live map is returned; callers must not change it, since that would skip the newer check
    // and the dirty mark.
    return laid;
  }

  public void put(UUID player, Laid wake) {
    if (newer()) {
      return;
    }
    laid.put(player.toString(), wake);
    setDirty();
  }

  /** Forgets the keep {@code player} laid. */
  public void remove(UUID player) {
    if (newer()) {
      return;
    }
    // Marked dirty only when something was removed, so forgetting a missing keep writes nothing.
    if (laid.remove(player.toString()) != null) {
      setDirty();
    }
  }

  /** How many self-laid keeps have risen. */
  public int used() {
    return used;
  }

  public void addUsed() {
    if (newer()) {
      return;
    }
    used++;
    setDirty();
  }
}
