package no.garnera.ultimateskyblock.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Leaving;

/** Page-gated reading, server side. Every action a page may run is offered under an opaque token, handed to the client when the book opens; each offered action runs at most once, and an action the token did not offer is refused. <p>{@link Store} is plain data, tested without a running game; this class is the live wiring. */
public final class BookTokens {

  /** How long a page may sit open before its buttons are refused: 5 minutes, long enough to read. */
  public static final long TTL_TICKS = 20L * 60 * 5;
  /** How many unanswered offers a player may hold; the oldest are dropped so the table cannot grow without bound. */
  public static final int MAX_OPEN = 8;

  private BookTokens() {}

  /** Forget a player's offers when they leave. */
  public static void register() {
    // Without this, a leaving player's offers would stay in the table for as long as the server
    // runs.
    Leaving.register("book_tokens", player -> STORE.forget(player.getUUID()));
  }

  /** Offer <code>actions</code> for <code>bookId</code> to <code>reader</code>, returning the token that answers for them. */
  public static String issue(ServerPlayer reader, String bookId, Set<String> actions) {
    return STORE.issue(reader.getUUID(), bookId, actions, tick(reader));
  }

  /** Consume <code>action</code> from <code>token</code>; true runs it. Each offered action is accepted once. */
  public static boolean accept(ServerPlayer reader, String token, String action) {
    return STORE.accept(reader.getUUID(), token, action, tick(reader));
  }

  /** Forget <code>token</code> without running anything. */
  public static void close(ServerPlayer reader, String token) {
    STORE.close(reader.getUUID(), token);
  }

  private static long tick(ServerPlayer reader) {
    // Age is measured in server ticks, so it is the same whichever level the reader is in.
    return reader.level().getServer().getTickCount();
  }

  private static final Store STORE = new Store();

  /** The pending offers, per player and keyed by token. */
  public static final class Store {

    private record Offer(String bookId, Set<String> actions, long issued) {}

    private final Map<UUID, Map<String, Offer>> open = new HashMap<>();
    private long serial;

    /** Offer <code>actions</code> for <code>bookId</code> at tick <code>now</code>. */
    public String issue(UUID reader, String bookId, Set<String> actions, long now) {
      // The hex serial keeps tokens unique within this store, and the eight random hex characters
      // make the next token hard to guess. For example, serial 26 gives "1a-" followed by eight
      // random characters.
      String token = Long.toHexString(++serial) + "-" + UUID.randomUUID().toString().substring(0, 8);
      Map<String, Offer> mine = open.computeIfAbsent(reader, k -> new LinkedHashMap<>());
      // Expired offers are pruned only here and when their own token is accepted, so a player who
      // stops reading leaves stale entries until the next issue or until they leave.
      mine.values().removeIf(o -> now - o.issued() > TTL_TICKS);
      Iterator<String> oldest = mine.keySet().iterator();
      // The test is >= rather than > so there is room for the put below, which keeps a player at
      // no more than MAX_OPEN offers. LinkedHashMap iterates in insertion order, so the oldest
      // offers go first.
      while (mine.size() >= MAX_OPEN && oldest.hasNext()) {
        oldest.next();
        oldest.remove();
      }
      // The actions are copied because accept removes from this set, and the caller's set must not
      // be changed by that.
      mine.put(token, new Offer(bookId, new HashSet<>(actions), now));
      return token;
    }

    /** True when the token is live, not expired, and still offers the action. */
    public boolean accept(UUID reader, String token, String action, long now) {
      Map<String, Offer> mine = open.get(reader);
      Offer offer = mine == null ? null : mine.get(token);
      if (offer == null) return false;
      // Strictly greater, so an offer exactly TTL_TICKS (6000) old is still accepted.
      if (now - offer.issued() > TTL_TICKS) {
        mine.remove(token);
        return false;
      }
      // Returns false both for an action this token never offered and for one already spent.
      boolean ran = offer.actions().remove(action);
      // The action is spent: a double-clicked button, or a repeated packet, does not run it twice.
      if (offer.actions().isEmpty()) mine.remove(token);
      return ran;
    }

    /** Forget <code>token</code> without running anything. */
    public void close(UUID reader, String token) {
      Map<String, Offer> mine = open.get(reader);
      if (mine != null) mine.remove(token);
    }

    /** How many offers <code>reader</code> holds. */
    public int openCount(UUID reader) {
      Map<String, Offer> mine = open.get(reader);
      return mine == null ? 0 : mine.size();
    }

    /** Forget everything <code>reader</code> held. */
    public void forget(UUID reader) {
      open.remove(reader);
    }
  }
}
