package no.garnera.ultimateskyblock.core;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved data that is not put into a data storage until it first changes.
 *
 * <p>A lookup that finds nothing stored gets a blank record held per server, outside the data storage; only the first
 * {@link #setDirty(boolean)} with {@code true} - which every mutation calls - hands it to the storage, so lookups that
 * change nothing never cause a write. Held records are dropped when their server stops.
 *
 * <p>Only records whose blank default is a genuine empty state should extend this.
 */
public abstract class LazyData extends SavedData {
  /**
   * Weak keys let a stopped server's map be collected even if the stop hook does not run.
   */
  private static final Map<MinecraftServer, Map<SavedDataType<?>, LazyData>> HELD = new WeakHashMap<>();

  /** Set when the guard reports the stored record unreadable: persisting this blank would overwrite it. */
  private boolean unwritable;
  private boolean heldInOverworld;
  private @Nullable WeakReference<MinecraftServer> heldBy;
  private @Nullable SavedDataType<?> heldType;

  /** Drops a server's held records when it stops. */
  public static void register() {
    ServerLifecycleEvents.SERVER_STOPPED.register(HELD::remove);
  }

  /** Whether this server still holds a record not yet handed to a data storage. */
  public static boolean holds(MinecraftServer server) {
    Map<SavedDataType<?>, LazyData> held = HELD.get(server);
    return held != null && !held.isEmpty();
  }

  /**
   * The stored record, or a blank one held off the server's data storage until its first change. The guard runs
   * before anything is read.
   */
  protected static <T extends LazyData> T lazy(MinecraftServer server, SavedDataType<T> type) {
    return lazy(server, type, false);
  }

  /**
   * Like {@link #lazy} but the record lives in the overworld's data storage.
   */
  protected static <T extends LazyData> T lazyOverworld(MinecraftServer server, SavedDataType<T> type) {
    return lazy(server, type, true);
  }

  private static <T extends LazyData> T lazy(MinecraftServer server, SavedDataType<T> type, boolean overworld) {
    SavedDataGuard.beforeFirstRead(server, type);
    T saved = (overworld ? server.overworld().getDataStorage() : server.getDataStorage()).get(type);
    if (saved != null) {
      return saved;
    }
    // Checked only when nothing was stored; the result marks the blank as unwritable so it can
    // never replace an unreadable record.
    boolean unreadable = SavedDataGuard.afterNothing(server, type);
    Map<SavedDataType<?>, LazyData> held = HELD.computeIfAbsent(server, k -> new HashMap<>());
    @SuppressWarnings("unchecked")
    T pending = (T) held.get(type);
    // Repeated lookups return the same held blank, so earlier unsaved reads and the later write
    // share one object.
    if (pending == null) {
      pending = type.constructor().get();
      LazyData base = pending;
      base.unwritable = unreadable;
      base.heldBy = new WeakReference<>(server);
      base.heldInOverworld = overworld;
      base.heldType = type;
      held.put(type, base);
    }
    return pending;
  }

  /**
   * Reads without holding anything: the stored record, or a fresh blank one whose changes are not kept.
   */
  protected static <T extends LazyData> T lazyPeek(MinecraftServer server, SavedDataType<T> type) {
    SavedDataGuard.beforeFirstRead(server, type);
    // Always reads the server's storage, not the overworld's; lazyPeekOverworld covers that.
    T saved = server.getDataStorage().get(type);
    // Changes to a fresh blank are lost, since it is neither held nor stored.
    return saved != null ? saved : type.constructor().get();
  }

  /** {@link #lazyPeek} for a record that lives with the overworld ({@link #lazyOverworld}). */
  protected static <T extends LazyData> T lazyPeekOverworld(MinecraftServer server, SavedDataType<T> type) {
    SavedDataGuard.beforeFirstRead(server, type);
    T saved = server.overworld().getDataStorage().get(type);
    return saved != null ? saved : type.constructor().get();
  }

  /**
   * The first change of a held record removes it from the hold and puts it into its data storage, so it is saved
   * from then on. An unwritable record is never handed over.
   */
  @Override
  public void setDirty(boolean dirty) {
    super.setDirty(dirty);
    if (unwritable) {
      return;
    }
    MinecraftServer server = heldBy != null ? heldBy.get() : null;
    // heldBy is cleared on handover, so later setDirty calls only mark the record dirty.
    if (dirty && heldBy != null && server != null) {
      SavedDataType type = heldType;
      heldBy = null;
      heldType = null;
      Map<SavedDataType<?>, LazyData> held = HELD.get(server);
      if (held != null) {
        held.remove(type);
      }
      (heldInOverworld ? server.overworld().getDataStorage() : server.getDataStorage()).set(type, this);
    }
  }
}
