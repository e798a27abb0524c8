package no.garnera.ultimateskyblock.ui;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.eater.ArenaCheck;
import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.eater.Summoning;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * While holding the Dragon Egg in the overworld with the Eater answered, looking at a
 * block shows whether the arena under the player passes ArenaCheck, and outlines the
 * faulty blocks with a glow. Looking away removes the outline.
 */
public final class ArenaLook implements LookAt.Provider {
    public static final String ID = "arena";
    /** How long a verdict for the same stand is reused. */
    static final long REFRESH_TICKS = 20L;
    /** How often an unchanged outline is re-sent. */
    static final long GLOW_AGAIN_TICKS = 160L;

    /**
     * Per-player cache of the last scan, its outline and its telemetry day; every field starts
     * empty or at MIN_VALUE, so the first read always scans.
     */
    private static final class Kept {
        long standing = Long.MIN_VALUE;
        @Nullable Integer pendingCrew;
        ArenaCheck.@Nullable Result result;
        long readAt = Long.MIN_VALUE;
        Set<BlockPos> glowed = Set.of();
        long glowedAt = Long.MIN_VALUE;
        /** Day of the last telemetry note, so it is sent once per day. */
        long nightNoted = Long.MIN_VALUE;
    }

    private static final Map<UUID, Kept> KEPT = new ConcurrentHashMap<>();

    /** Notes page with the full arena verdict for a player holding the egg. */
    public static final class Page implements Notes.Provider {
        @Override public boolean matches(ServerPlayer player, Notes.Target target) {
            return target.pos() != null && answers(player);
        }
        @Override public String id() { return ID; }
        @Override public String keyState(ServerPlayer player, Notes.Target target) { return ""; }
        @Override public Notes.@Nullable Note note(ServerPlayer player, String state) {
            return answers(player) ? page(player) : null;
        }
    }

    public static void register() {
        LookAt.register(new ArenaLook());
        Notes.register(new Page());
        Leaving.register("arena_look", player -> KEPT.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> KEPT.clear());
    }

    public static Set<BlockPos> glowed(UUID player) {
        Kept kept = KEPT.get(player);
        return kept == null ? Set.of() : kept.glowed;
    }

    public static void clear() {
        KEPT.clear();
    }

    /** The held-egg page: every reason of the verdict. */
    public static Notes.Note page(ServerPlayer player) {
        ArenaCheck.Result result = verdict(player.level(), player);
        java.util.List<no.garnera.ultimateskyblock.ui.page.PageBlock> body =
                new java.util.ArrayList<>();
        for (var sentence : ArenaCheck.explain(result))
            body.add(no.garnera.ultimateskyblock.progress.Pages.line(sentence));
        // A scan still in progress asks the player to look again.
        if (ArenaCheck.pending(result))
            body.add(no.garnera.ultimateskyblock.progress.Pages.line(
                    net.minecraft.network.chat.Component.translatable(
                            "look.ultimateskyblock.arena.again")));
        return new Notes.Note("notes",
                net.minecraft.network.chat.Component.translatable("look.ultimateskyblock.arena.title"),
                body, java.util.List.of(), 1, null);
    }

    @Override public java.util.List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // Losing the egg or leaving the conditions also clears any outline still shown.
        if (!answers(player)) { release(player); return java.util.List.of(); }
        if (target.pos() == null) return java.util.List.of(); // not looking at a block
        ArenaCheck.Result result = verdict(level, player);
        // Scan not finished yet: show "checking" instead of a verdict.
        if (ArenaCheck.pending(result))
            return java.util.List.of(LookLine.of(net.minecraft.network.chat.Component.translatable(
                    "eater.ultimateskyblock.arena.checking")));
        var lines = new java.util.ArrayList<LookLine>();
        if (result.valid()) {
            lines.add(LookLine.of(net.minecraft.network.chat.Component.translatable(
                    "look.ultimateskyblock.arena.ready")));
        } else {
            var sentences = ArenaCheck.explain(result);
            lines.add(LookLine.of(sentences.get(0)));
            if (sentences.size() > 1)
                lines.add(LookLine.of(net.minecraft.network.chat.Component.translatable(
                        "look.ultimateskyblock.arena.more", sentences.size() - 1)));
        }
        note(level.getServer(), player, result);
        return lines;
    }

    /** Only with the Dragon Egg in either hand, in the overworld, while the Eater is active and answered. */
    private static boolean answers(ServerPlayer player) {
        if (!player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.DRAGON_EGG)
                && !player.getItemInHand(InteractionHand.OFF_HAND).is(Items.DRAGON_EGG)) return false;
        MinecraftServer server = player.level().getServer();
        return player.level().dimension() == Level.OVERWORLD
                && Eater.active(server) && Eater.stage(server) == Eater.Stage.ANSWERED;
    }

    /** Cached verdict for the block under the player; a fresh read also refreshes the outline. */
    private static ArenaCheck.Result verdict(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        BlockPos standing = player.blockPosition().below();
        Kept kept = KEPT.computeIfAbsent(player.getUUID(), id -> new Kept());
        // Reuse the cached result while the player stays on the same block.
        boolean same = kept.standing == standing.asLong() && kept.result != null;
        // Within REFRESH_TICKS on the same block the cached verdict is returned without scanning;
        // at 20 ticks that is at most one scan a second.
        if (same && now - kept.readAt < REFRESH_TICKS) return kept.result;
        // Keep the crew count of a scan still in progress; otherwise count around the player.
        Integer fixed = kept.pendingCrew;
        int crew = fixed != null ? fixed : Summoning.crewAround(level, player.blockPosition());
        ArenaCheck.Result fresh = ArenaCheck.scan(level, standing, crew);
        if (ArenaCheck.pending(fresh)) {
            kept.pendingCrew = crew;
            // While a rescan is pending, the last finished verdict for the same block stays on
            // screen instead of "checking".
            return same ? kept.result : fresh;
        }
        // With a deck found, recount the crew around its centre and rescan if it differs.
        if (fixed == null && fresh.deck() > 0) {
            int counted = Summoning.crewAround(level,
                    Summoning.centre(fresh.deckBounds()));
            if (counted != crew) {
                crew = counted;
                fresh = ArenaCheck.scan(level, standing, crew);
                if (ArenaCheck.pending(fresh)) {
                    kept.pendingCrew = crew;
                    return same ? kept.result : fresh;
                }
            }
        }
        // Only a finished scan updates the cache and the outline.
        kept.pendingCrew = null;
        kept.standing = standing.asLong();
        kept.result = fresh;
        kept.readAt = now;
        outline(player, kept, fresh, now);
        return fresh;
    }

    /** Glows the faulty blocks, re-sending when they change or after GLOW_AGAIN_TICKS. */
    private static void outline(ServerPlayer player, Kept kept, ArenaCheck.Result result, long now) {
        Set<BlockPos> faults = result.faults();
        if (faults.isEmpty()) { unglow(player, kept); return; }
        // An unchanged outline is re-sent every GLOW_AGAIN_TICKS; at 160 ticks with a 200-tick
        // glow it is renewed before it runs out.
        if (faults.equals(kept.glowed) && now - kept.glowedAt < GLOW_AGAIN_TICKS) return;
        Glow.blocks(java.util.List.of(player), faults, 0xE5484D, 200);
        kept.glowed = Set.copyOf(faults);
        kept.glowedAt = now;
    }

    /** Looked away: remove the outline. */
    private static void release(ServerPlayer player) {
        Kept kept = KEPT.get(player.getUUID());
        if (kept != null && !kept.glowed.isEmpty()) unglow(player, kept);
    }

    private static void unglow(ServerPlayer player, Kept kept) {
        if (kept.glowed.isEmpty()) return;
        // Re-sending the same blocks with a duration of 1 makes the outline end almost at once.
        Glow.blocks(java.util.List.of(player), kept.glowed, 0xE5484D, 1);
        kept.glowed = Set.of();
    }

    /** Once per player per day: "ready" or the first reason. */
    private static void note(MinecraftServer server, ServerPlayer player, ArenaCheck.Result result) {
        Kept kept = KEPT.get(player.getUUID());
        long night = no.garnera.ultimateskyblock.boss.BossRules.day(
                server.overworld().getOverworldClockTime());
        // A player with no cache entry is never noted; the day check limits the note to once per
        // day.
        if (kept == null || kept.nightNoted == night) return;
        kept.nightNoted = night;
        Telemetry.note(server, "ui_arena_look", result.valid()
                ? "ready" : result.reasons().get(0).name().toLowerCase(java.util.Locale.ROOT), player);
    }
}
