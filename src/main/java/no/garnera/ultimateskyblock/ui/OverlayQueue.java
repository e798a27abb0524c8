package no.garnera.ultimateskyblock.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Waiting lines behind {@link OverlayGate}: blocked copy waits per player, only the newest
 *  {@link #CAP} survive, and delivery goes through the gate. Generic over the line type. **/
public final class OverlayQueue<T> {
    /** Depth per player; oldest evicted on overflow. **/
    public static final int CAP = 4;

    private final OverlayGate gate;
    private final Map<UUID, Deque<T>> waiting = new ConcurrentHashMap<>();

    public OverlayQueue(OverlayGate gate) {
        this.gate = gate;
    }

    /** Returns the line to send now (gate open and nothing waiting), or null after queueing it. **/
    public T offer(long nowTick, UUID player, T line) {
        Deque<T> queue = waiting.get(player);
        // With lines already waiting, the new line always queues, even if the gate would allow it,
        // so it cannot overtake them. The gate is consulted, and so stamped, only when the queue
        // is empty.
        if (queue == null || queue.isEmpty() /* FIFO: never jump a waiting line */ ? !gate.allow(nowTick, player) : true) {
            if (queue == null) { queue = new ArrayDeque<>(); waiting.put(player, queue); }
            queue.addLast(line);
            while (queue.size() > CAP) queue.removeFirst();
            return null;
        }
        return line;
    }

    /** The next line to send, or null. Null on a non-empty queue means the gate still
     *  denies -- the drain loop retries on its next tick. **/
    public T next(long nowTick, UUID player) {
        Deque<T> queue = waiting.get(player);
        if (queue == null || queue.isEmpty()) {
            // Removes the entry only if it still maps to this deque, so a deque created
            // concurrently is not lost.
            if (queue != null) waiting.remove(player, queue);
            return null;
        }
        // At most one line leaves per player per call, and the gate spaces them 20 ticks apart.
        if (!gate.allow(nowTick, player)) return null;
        T line = queue.removeFirst();
        if (queue.isEmpty()) waiting.remove(player, queue);
        return line;
    }

    /** True when nothing waits for anyone. **/
    public boolean isEmpty() {
        return waiting.isEmpty();
    }

    /** Snapshot of players with waiting lines, so the drain loop can {@link #forget} a player
     *  who logged out mid-queue. **/
    public Set<UUID> waiting() {
        // A copy, so forget can run while the caller iterates.
        return Set.copyOf(waiting.keySet());
    }

    /** Drop a player's waiting lines and gate state. **/
    public void forget(UUID player) {
        waiting.remove(player);
        // Clears the gate too, so a returning player starts with no floor.
        gate.forget(player);
    }
}
