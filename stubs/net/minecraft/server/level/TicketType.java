// Stand-in for Minecraft's net.minecraft.server.level.TicketType: a kind of chunk-loading ticket.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1, FLAG_LOADING = 2, FLAG_SIMULATION = 4, FLAG_KEEP_DIMENSION_ACTIVE = 8;

    public boolean hasTimeout() { return timeout != 0L; }
}
