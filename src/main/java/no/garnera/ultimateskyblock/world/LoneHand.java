package no.garnera.ultimateskyblock.world;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The solo bonus (Lone Hand): with exactly one non-spectator player online on a skyblock world and
 * the bonus enabled, ore chances and skill and mastery XP are multiplied by configured factors.
 */
public final class LoneHand {
    private LoneHand() {
    }

    /**
     * Active only with the flags on and exactly one player.
     */
    public static boolean alone(int players, boolean flagsOn) {
        // Zero players, or two or more, turn the bonus off.
        return flagsOn && players == 1;
    }

    /**
     * The boosted chance, never past 100.
     */
    public static double chance(double base, double factor, boolean active) {
        return chance(base, factor, 1.0, active);
    }

    /**
     * The boosted chance with an extra factor for deep ores, never past 100.
     */
    public static double chance(double base, double factor, double deepFactor, boolean active) {
        // E.g. a base of 40 with factor 2 and deep factor 1.5 gives 120, capped to 100.
        return active ? Math.min(100.0, base * factor * deepFactor) : base;
    }

    /**
     * The bonus as a whole percent ("+100%" for a factor of 2).
     */
    public static int percent(double factor) {
        // E.g. a factor of 1.25 gives 25; a factor below 1 gives a negative percent.
        return (int) Math.round((factor - 1.0) * 100.0);
    }

    /**
     * Skill XP scaled by the factor while active.
     */
    public static long skillXp(long base, double factor, boolean active) {
        // Rounded to the nearest whole XP, so a base of 3 with factor 1.5 gives 5.
        return active ? Math.round(base * factor) : base;
    }

    /**
     * Mastery XP scaled by the factor while active.
     */
    public static long masteryXp(long base, double factor, boolean active) {
        return active ? Math.round(base * factor) : base;
    }

    /**
     * Every ore except coal and copper counts as deep.
     */
    static boolean deep(String kind) {
        // Any other name, unknown ones included, counts as deep.
        return !"coal".equals(kind) && !"copper".equals(kind);
    }

    /**
     * Non-spectator players online, adjusted for a joiner not yet listed and a leaver still listed.
     */
    private static int players(MinecraftServer server, @Nullable ServerPlayer joining, @Nullable ServerPlayer leaving) {
        int online = 0;
        var players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) online += p.isSpectator() ? 0 : 1;
        // the list may not reflect the join or leave yet: the head-count adjusts instead.
        return count(online,
                joining != null && !joining.isSpectator() && !players.contains(joining),
                leaving != null && !leaving.isSpectator() && players.contains(leaving));
    }

    /**
     * The head-count with a joiner not yet listed added and a leaver still listed subtracted.
     */
    public static int count(int listedActive, boolean joinerUnlisted, boolean leaverListedActive) {
        // E.g. 1 listed, a new joiner not yet listed: 2, so the bonus switches off as the second
        // player arrives.
        return listedActive + (joinerUnlisted ? 1 : 0) - (leaverListedActive ? 1 : 0);
    }

    public static void joined(MinecraftServer server, ServerPlayer joining) {
        changed(server, joining, null);
    }

    public static void left(MinecraftServer server, ServerPlayer leaving) {
        changed(server, null, leaving);
    }

    /**
     * Whether the solo bonus applies right now.
     */
    public static boolean active(MinecraftServer server) {
        return active(server, null, null);
    }

    /**
     * The same, with a pending join or leave counted; see {@link #players}.
     */
    private static boolean active(MinecraftServer server, @Nullable ServerPlayer joining, @Nullable ServerPlayer leaving) {
        var cfg = SkyblockConfig.get();
        return alone(players(server, joining, leaving),
                cfg.soloEnabled && cfg.soloOreBonus && SkyblockState.isSkyblock(server));
    }

    /**
     * The ore chance with the solo factor.
     */
    public static double chance(MinecraftServer server, double base) {
        return chance(base, SkyblockConfig.get().soloOreFactor, active(server));
    }

    /**
     * The ore chance for a kind of ore: deep ores also get the deep-ore factor.
     */
    public static double chance(MinecraftServer server, String kind, double base) {
        var cfg = SkyblockConfig.get();
        return chance(base, cfg.soloOreFactor, deep(kind) ? cfg.soloDeepOreFactor : 1.0, active(server));
    }

    /**
     * The whole percent for the look readings, 0 when the bonus is not active.
     */
    public static int percent(MinecraftServer server) {
        return active(server) ? percent(SkyblockConfig.get().soloOreFactor) : 0;
    }

    /**
     * Skill XP with the solo factor.
     */
    public static long skillXp(MinecraftServer server, long base) {
        return skillXp(base, SkyblockConfig.get().soloSkillXpFactor, active(server));
    }

    /**
     * Mastery XP with the solo factor.
     */
    public static long masteryXp(MinecraftServer server, long base) {
        return masteryXp(base, SkyblockConfig.get().soloMasteryXpFactor, active(server));
    }

    public static void register() {
        // Deferred to the server thread, by which point the player list may or may not contain the
        // player yet.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> joined(server, handler.player)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> left(server, handler.player)));
        // Cleared so the first head-count after a restart is not announced as a flip.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> told = null);
        // count boosted catalyst rolls; CatalystLook shows the bonus under a vein's lines.
        Catalyst.listen((level, pos, ore, catalyst) -> {
            if (active(level.getServer())) Telemetry.count(level.getServer(), "solo.ore_boosted", 1L);
        });
    }

    /**
     * The look line for a catalyst face while the bonus is active, otherwise nothing.
     */
    public static List<LookLine> lines(MinecraftServer server, ServerLevel level, @Nullable BlockPos pos) {
        // Uses percent(server), which is 0 while inactive, to hide the line.
        if (pos == null || !Catalyst.isCatalystFace(level, pos) || percent(server) <= 0) return List.of();
        return List.of(new LookLine(new ItemStack(Items.IRON_PICKAXE), Component.translatable(
                "solo.ultimateskyblock.lone_hand", percent(server)), Component.empty()));
    }

    // null until the first head-count after a start: the first result is not announced.
    private static Boolean told = null;

    /**
     * Every head-count change lands here: a flip of the bonus is noted in the timeline and told to
     * every online player.
     */
    private static void changed(MinecraftServer server, @Nullable ServerPlayer joining, @Nullable ServerPlayer leaving) {
        boolean now = active(server, joining, leaving);
        // told is a boxed Boolean, so != compares references; Boolean.valueOf caching keeps
        // autoboxed true and false identical.
        if (told != null && told != now) {
            Timeline.note(server, "solo_bonus", now ? "on" : "off", null);
            for (ServerPlayer player : server.getPlayerList().getPlayers())
                Overlay.sendQueued(player, Component.translatable(now ? "solo.ultimateskyblock.lone_hand_on"
                        : "solo.ultimateskyblock.lone_hand_off"));
        }
        told = now;
    }
}
