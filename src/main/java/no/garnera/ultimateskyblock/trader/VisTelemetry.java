/*
 * Records Vis events on the run telemetry stream in three forms: counters, choices and markers.
 * Each method fixes the event name, in several cases with a caller value appended, so callers pass
 * only the changing values. The player may be null, and the reputation earned and spent counters
 * are recorded without a player.
 */
package no.garnera.ultimateskyblock.trader;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * The Vis campaign shape: one themed facade over the run stream, so the surfaces record their
 * meaningful events in one contract.
 */
public final class VisTelemetry {
  private VisTelemetry() {}

  public static void earned(MinecraftServer server, String source, int amount) {
    // The source is appended to the name, so earned(server, "quest", 5) adds 5 to
    // rep_earned.quest.
    Telemetry.count(server, "rep_earned." + source, amount);
  }

  public static void spent(MinecraftServer server, int amount) {
    Telemetry.count(server, "rep_spent", amount);
  }

  /**
   * Counts one use of the kind and also records it as a favour choice.
   */
  public static void favour(MinecraftServer server, String kind, @Nullable ServerPlayer player) {
    Telemetry.count(server, player, "favour." + kind, 1L);
    Telemetry.choice(server, "favour", kind, player);
  }

  public static void gift(MinecraftServer server, String persona, @Nullable ServerPlayer player) {
    Telemetry.count(server, player, "gifts." + persona, 1L);
    // A gift also sets the same regard marker that rank uses.
    Telemetry.marker(server, "regard", player);
  }

  public static void rank(MinecraftServer server, @Nullable ServerPlayer player) {
    Telemetry.marker(server, "regard", player);
  }

  public static void swap(MinecraftServer server, String to, boolean free, @Nullable ServerPlayer player) {
    // The choice value joins target and cost, so a free swap to "north" records "north:free".
    Telemetry.choice(server, "charter_swap", to + ":" + (free ? "free" : "paid"), player);
  }

  public static void quarrel(MinecraftServer server, int id, String side, @Nullable ServerPlayer player) {
    // Recorded as id and side, for example "3:left".
    Telemetry.choice(server, "quarrel", id + ":" + side, player);
  }

  public static void patron(MinecraftServer server, String persona, @Nullable ServerPlayer player) {
    Telemetry.choice(server, "patron", persona, player);
  }

  public static void hallSlot(MinecraftServer server, @Nullable ServerPlayer player) {
    Telemetry.marker(server, "hall", player);
  }

  public static void hallItems(MinecraftServer server, int count, @Nullable ServerPlayer player) {
    Telemetry.count(server, player, "hall.items_in", count);
  }

  public static void housed(MinecraftServer server, @Nullable ServerPlayer player) {
    Telemetry.marker(server, "homes", player);
  }

  public static void artisan(MinecraftServer server, String good, @Nullable ServerPlayer player) {
    Telemetry.count(server, player, "artisan.sold." + good, 1L);
  }
}
