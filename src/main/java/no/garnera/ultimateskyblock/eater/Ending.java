package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.network.EaterCuePayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The end sequence after the Eater dies: the save is updated first,
 * then the chorus with its captions and the rising page follow, each
 * with its own save key so a restart can resume what is still missing.
 * Due players are later shown the end screen once, when it is safe.
 */
public final class Ending {

    private Ending() {}

    /**
     * Save keys in the nights map; each is only tested for presence, and the stored value differs
     * by key (a day, a tick, 1 or a clock time).
     */
    static final String DUE = "end_due";
    static final String GONE = "gone";
    static final String DEATH_AT = "death_at";
    static final String CHORUS_DONE = "chorus_done";
    static final String PAGE_DONE = "page_done";

    /** Where the Eater died: the deck, its cells, the jaw position and the fight length. */
    public record Scene(BoundingBox deck, List<int[]> cells, double jawX, double jawZ,
                        long fightTicks) {
        int deckY() { return deck.minY(); }

        /**
         * Integer division rounds toward zero, so a deck from x 10 to 13 centres on 11, and a
         * negative span can land one block off the geometric middle.
         */
        BlockPos centre() {
            return new BlockPos((deck.minX() + deck.maxX()) / 2, deck.minY(),
                    (deck.minZ() + deck.maxZ()) / 2);
        }

        /**
         * A NaN jaw means no jaw is known; resume builds its scene this way, so the eye and page
         * fall back to the centre.
         */
        boolean hasJaw() { return !Double.isNaN(jawX); }
    }

    /** A caption line shown to a player. */
    public record Caption(UUID who, int part, long tick) {}

    /**
     * Read by captions() from other threads, so every access is synchronized on the list itself.
     */
    private static final List<Caption> CAPTIONS = new ArrayList<>();

    /** The running sequence — null when nothing is waiting. */
    private static @Nullable Pending pending;

    /**
     * Live state of one ending; only one exists at a time, and a second death is refused because
     * GONE is already saved.
     */
    private static final class Pending {
        final ServerLevel level;
        final Scene scene;
        final long start;
        boolean chorus;
        boolean page;
        /** Set when the sequence was restored from the save, not started by a death. */
        boolean resumed;
        long chorusAt;
        /**
         * Number of caption parts already sent, 0 to PARTS; it also indexes CAPTION_AT.
         */
        int captioned;
        final List<UUID> hearers = new ArrayList<>();
        @Nullable ItemEntity rising;
        /**
         * Ticks the page has risen; its height is derived from this count, not from the entity's
         * position.
         */
        int rose;
        double x, z;

        Pending(ServerLevel level, Scene scene, long start) {
            this.level = level;
            this.scene = scene;
            this.start = start;
        }
    }

    private static int chorusPlays;
    private static int endScreens;

    public static int chorusPlays() { return chorusPlays; }
    public static int endScreens() { return endScreens; }
    public static List<Caption> captions() {
        synchronized (CAPTIONS) { return List.copyOf(CAPTIONS); }
    }

    static final String COUNTER = "ultimateskyblock:eater_gone";

    /** The asset id of the chorus. */
    public static final String CHORUS = "chorus/the_lost";

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server ->
                Features.guard("eater", () -> tick(server)));
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                Features.guard("eater", () -> resume(server)));
        // Static state would otherwise survive into the next world started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            pending = null;
            synchronized (CAPTIONS) { CAPTIONS.clear(); }
            chorusPlays = 0;
            endScreens = 0;
            GivenRock.reset();
        });
    }

    /* ── death ──────────────────────────────────────────────── */

    /**
     * Records the death. The save's {@code gone} is written first,
     * before anything visible; then the cues, telemetry, the eye and
     * the pending sequence follow.
     */
    public static void died(ServerLevel level, Scene scene) {
        MinecraftServer server = level.getServer();
        // The GONE check makes a second death a no-op, so the eye and counters are granted once
        // per save.
        if (!Eater.active(server) || EaterState.peek(server).data().nights().containsKey(GONE)) return;
        long now = server.overworld().getOverworldClockTime();
        long day = EaterClock.day(now);
        // The saved map is copied before editing; the copy then replaces it through update.
        Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        nights.put(GONE, day);
        nights.put(DEATH_AT, level.getGameTime());
        EaterData.Egg egg = EaterState.peek(server).data().egg();
        // Written before any cue or entity so a crash afterwards still leaves the save marked gone
        // and lets resume finish the rest.
        EaterState.get(server).update(b -> b
                .nights(nights)
                .egg(new EaterData.Egg("TAKEN", egg.attempts()))
                .rock(new EaterData.Rock(scene.deck().minX(), scene.deck().minY(),
                        scene.deck().minZ(), scene.deck().maxX(), scene.deck().maxY(),
                        scene.deck().maxZ(), scene.deckY(), false, false)));

        // Light cue and death signal for everyone near the deck
        BlockPos sink = scene.centre();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() == level && EndingRules.hearsChorus(
                    distance(p, scene.deck()), EndingRules.LIGHT_RANGE)) {
                Eater.cue(p, "light", sink, EndingRules.LIGHT_TICKS, 0);
                Signals.emitTo(p, sink, Signals.Tier.MILESTONE, Signals.cue("eater.death"));
            }
        }
        Eater.event(server, Eater.Event.DIED);
        Telemetry.note(server, "eater_egg", "taken", null);
        Telemetry.note(server, "eater_fight", "won:" + scene.fightTicks() / 20, null);
        Telemetry.note(server, "eater_gone", Long.toString(day), null);
        Telemetry.beat(server, "eater", 5, null);
        Telemetry.note(server, "eater_page", "last", null);
        Echoes.collect(server, "marrow_secret/eater", null);

        eye(level, scene);
        challenge(server);
        // Starts at the current game tick, so the chorus comes CHORUS_AFTER ticks and the page
        // PAGE_AFTER ticks later.
        pending = new Pending(level, scene, level.getGameTime());
    }

    /**
     * Restart mid-sequence. The save already says gone, so the scene
     * is rebuilt from the saved deck rectangle and the steps not yet
     * marked done are run again.
     */
    public static void resume(MinecraftServer server) {
        if (!Eater.active(server)) return;
        EaterData data = EaterState.peek(server).data();
        Map<String, Long> nights = data.nights();
        // Needs both GONE and a saved deck to rebuild anything; a newer save is left alone.
        if (data.newer() || !nights.containsKey(GONE)
                || data.rock().isEmpty()) return;
        // Both steps already done, so there is nothing to resume.
        if (nights.containsKey(CHORUS_DONE) && nights.containsKey(PAGE_DONE)) return;
        EaterData.Rock r = data.rock().get();
        BoundingBox deck = new BoundingBox(r.minX(), r.minY(), r.minZ(),
                r.maxX(), r.maxY(), r.maxZ());
        // The saved deck has no cell list, so every column of the rectangle counts as a cell;
        // restingCell still skips non-solid ones.
        List<int[]> cells = new ArrayList<>();
        for (int x = deck.minX(); x <= deck.maxX(); x++) {
            for (int z = deck.minZ(); z <= deck.maxZ(); z++) cells.add(new int[]{x, z});
        }
        ServerLevel level = server.overworld();
        Pending p = new Pending(level, new Scene(deck, cells, Double.NaN, Double.NaN, 0),
                level.getGameTime() - 200L); // both steps are due at once
        p.resumed = true;
        p.chorus = nights.containsKey(CHORUS_DONE);
        p.page = nights.containsKey(PAGE_DONE);
        pending = p;
    }

    private static void done(MinecraftServer server, String key) {
        Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        nights.put(key, 1L);
        EaterState.get(server).update(b -> b.nights(nights));
    }

    /** Counts the win: the first player's counter, the team trigger for the rest. */
    private static void challenge(MinecraftServer server) {
        // Without a non-spectator the win is not counted at all.
        List<ServerPlayer> crew = server.getPlayerList().getPlayers().stream()
                .filter(p -> !p.isSpectator()).toList();
        if (crew.isEmpty()) return;
        // Only the first player in list order gets the counter; the rest get the team trigger.
        Progress.addCounter(crew.getFirst(), COUNTER, 1);
        for (int i = 1; i < crew.size(); i++) {
            SkyTriggers.TEAM_COUNTER.trigger(crew.get(i), COUNTER, 1);
        }
    }

    /** Drops the Eater's Eye on the deck, near the jaw or else the centre. */
    private static void eye(ServerLevel level, Scene scene) {
        BlockPos at = restingCell(level, scene,
                scene.hasJaw() ? scene.jawX() : scene.centre().getX() + 0.5,
                scene.hasJaw() ? scene.jawZ() : scene.centre().getZ() + 0.5);
        // Spawned one block above the chosen cell so it rests on top of the solid block.
        ItemEntity egg = new ItemEntity(level, at.getX() + 0.5, at.getY() + 1.0,
                at.getZ() + 0.5, new ItemStack(ModBlocks.EATERS_EYE));
        egg.setUnlimitedLifetime();
        egg.setDeltaMovement(0, 0, 0);
        level.addFreshEntity(egg);
    }

    /** The solid deck cell with air above nearest a point, falling back to the centre. */
    static BlockPos restingCell(ServerLevel level, Scene scene, double x, double z) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int[] c : scene.cells()) {
            BlockPos p = new BlockPos(c[0], scene.deckY(), c[1]);
            // Squared distance from the cell's centre, which is enough for comparing.
            double d = (c[0] + 0.5 - x) * (c[0] + 0.5 - x) + (c[1] + 0.5 - z) * (c[1] + 0.5 - z);
            // Ties keep the first cell in list order, because the test is strict less-than.
            if (d < bestD && !level.getBlockState(p).isAir()
                    && level.getBlockState(p.above()).isAir()) { best = p; bestD = d; }
        }
        // The centre is returned even if it is air, when no cell qualifies.
        return best != null ? best : scene.centre();
    }

    private static double distance(Entity e, BoundingBox deck) {
        return FightRules.distance(e.getX(), e.getY(), e.getZ(),
                deck.minX(), deck.minY(), deck.minZ(),
                deck.maxX(), deck.maxY(), deck.maxZ());
    }

    /** Removes an entity, with a puff of smoke for mobs. */
    static void puff(ServerLevel level, Entity e) {
        if (e instanceof Mob) {
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY(0.5), e.getZ(),
                    10, 0.3, 0.4, 0.3, 0.02);
        }
        e.discard();
    }

    /* ── the sequence ───────────────────────────────────────── */

    private static void tick(MinecraftServer server) {
        // Read once, because death() may set the field to null during the tick.
        Pending p = pending;
        if (p != null) {
            try (Perf.Timer perf = Perf.time("eater.signs")) { death(server, p); }
        }
        // Both checks run once a second, whether or not an ending is pending.
        if (server.getTickCount() % 20 == 0) endText(server);
        if (server.getTickCount() % 20 == 0) GivenRock.pass(server);
    }

    private static void death(MinecraftServer server, Pending p) {
        long t = p.level.getGameTime() - p.start;

        // The chorus, a short while after the death
        if (!p.chorus && t >= EndingRules.CHORUS_AFTER) {
            List<ServerPlayer> hearers = hearers(server, p);
            // A resumed scene waits until someone is near enough to hear it.
            if (!hearers.isEmpty() || !p.resumed) {
                chorus(server, p, hearers);
                p.chorus = true;
                done(server, CHORUS_DONE);
            }
        }

        // The page starts rising from below the deck; a resumed scene
        // waits until the deck's chunk is loaded
        if (!p.page && t >= EndingRules.PAGE_AFTER
                && (!p.resumed || p.level.hasChunkAt(p.scene.centre()))) {
            p.page = true;
            startPage(p);
        }

        // Captions for those who heard the chorus, on their schedule
        if (p.chorus && p.captioned < EndingRules.PARTS) {
            captions(server, p);
        }

        if (p.rising != null) risePage(p);

        // Finished only when every step has run
        if (p.chorus && p.page && p.rising == null
                && p.captioned >= EndingRules.PARTS) {
            pending = null;
        }
    }

    private static List<ServerPlayer> hearers(MinecraftServer server, Pending p) {
        // Uses the configured radius, unlike the fixed 96 of the death cue.
        int radius = SkyblockConfig.get().eaterChorusRadius;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.level() == p.level && EndingRules.hearsChorus(
                    distance(sp, p.scene.deck()), radius)) out.add(sp);
        }
        return out;
    }

    private static void chorus(MinecraftServer server, Pending p, List<ServerPlayer> hearers) {
        Echoes.playUnasked(server, CHORUS, hearers);
        chorusPlays++;
        p.chorusAt = p.level.getGameTime();
        p.captioned = 0;
        // Hearers are fixed at chorus time; players arriving later get no captions.
        for (ServerPlayer sp : hearers) p.hearers.add(sp.getUUID());
        synchronized (CAPTIONS) { CAPTIONS.clear(); } // new chorus, fresh ledger
    }

    private static void captions(MinecraftServer server, Pending p) {
        long since = p.level.getGameTime() - p.chorusAt;
        // A loop, so parts missed during a lag spike are all sent in one tick.
        while (p.captioned < EndingRules.PARTS
                && since >= EndingRules.CAPTION_AT[p.captioned]) {
            int part = p.captioned + 1;
            Component text = Component.translatable("echo.ultimateskyblock.chorus." + part);
            for (UUID id : p.hearers) {
                ServerPlayer sp = server.getPlayerList().getPlayer(id);
                // Offline hearers are skipped for that part and not sent it later.
                if (sp != null) {
                    Overlay.sendTimed(sp, text);
                    synchronized (CAPTIONS) {
                        CAPTIONS.add(new Caption(id, part, p.level.getGameTime()));
                    }
                }
            }
            p.captioned++;
        }
    }

    private static void startPage(Pending p) {
        BlockPos centre = p.scene.centre();
        if (p.resumed) {
            // A page from an earlier attempt may still be below the
            // deck — remove it rather than add a second copy.
            ItemStack stalePage = Chronicle.book("writer_last");
            // The box runs from 8 blocks below the start depth up to half a block under the deck,
            // covering the rise path.
            for (ItemEntity old : p.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(p.scene.deck().minX(), p.scene.deckY() - EndingRules.PAGE_DEPTH - 8.0,
                            p.scene.deck().minZ(), p.scene.deck().maxX() + 1.0,
                            p.scene.deckY() - 0.5, p.scene.deck().maxZ() + 1.0),
                    e -> ItemStack.isSameItemSameComponents(e.getItem(), stalePage))) {
                old.discard();
            }
        }
        ItemEntity page = new ItemEntity(p.level, centre.getX() + 0.5,
                EndingRules.pageStartY(p.scene.deckY()), centre.getZ() + 0.5,
                Chronicle.book("writer_last"));
        // Distinct tag kept on the page entity, apart from the dig marker found elsewhere.
        page.addTag("ultimateskyblock.dig");
        page.setUnlimitedLifetime();
        page.setNoGravity(true);
        page.noPhysics = true; // passes through the blocks on its way up
        // 32767, the largest delay, so nobody can grab the page while it is rising.
        page.setPickUpDelay(0x7FFF);
        p.level.addFreshEntity(page);
        p.rising = page;
        p.x = page.getX();
        p.z = page.getZ();
    }

    private static void risePage(Pending p) {
        ItemEntity page = p.rising;
        if (page == null) return;
        // Removed by anyone else before arrival, it still counts as delivered, so no second page
        // appears.
        if (page.isRemoved()) {
            p.rising = null;
            done(p.level.getServer(), PAGE_DONE);
            return;
        }
        p.rose++;
        // With depth 20 and 0.30 per tick, y passes deckY + 1 after 70 ticks (20 + 1 = 21 blocks,
        // 21 / 0.30 = 70).
        double y = EndingRules.pageStartY(p.scene.deckY())
                + EndingRules.PAGE_RISE * p.rose;
        if (EndingRules.pageArrived(y, p.scene.deckY())) {
            // Arrived: land on the nearest deck cell and allow pickup
            BlockPos cell = restingCell(p.level, p.scene, p.x, p.z);
            page.noPhysics = false;
            page.setNoGravity(false);
            page.setDeltaMovement(0, 0, 0);
            page.teleportTo(cell.getX() + 0.5, cell.getY() + 1.0, cell.getZ() + 0.5);
            page.setDefaultPickUpDelay();
            p.rising = null;
            done(p.level.getServer(), PAGE_DONE);
        } else {
            // Velocity is zeroed every tick so the position is set only by the rise counter.
            page.setPos(p.x, y, p.z);
            page.setDeltaMovement(0, 0, 0);
        }
    }

    /* ── the end screen ─────────────────────────────────────── */

    /** Marks the end screen as due, once, with the current overworld clock. */
    public static void markDue(MinecraftServer server) {
        // Once set, DUE is never changed, keeping the first clock time.
        if (!Eater.active(server) || due(server)) return;
        long now = server.overworld().getOverworldClockTime();
        Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        nights.put(DUE, now);
        EaterState.get(server).update(b -> b.nights(nights));
    }

    public static boolean due(MinecraftServer server) {
        return EaterState.peek(server).data().nights().containsKey(DUE);
    }

    /** Whether the player has already been shown the end screen. */
    public static boolean seen(MinecraftServer server, ServerPlayer player) {
        return EaterState.peek(server).data().endSeen().contains(player.getUUID().toString());
    }

    /**
     * Shows the end screen once it is due, to each player once, only
     * when they are safe — and the seen list updates only after a
     * successful send, so an unsafe moment defers it.
     */
    private static void endText(MinecraftServer server) {
        if (!Eater.active(server)) return;
        EaterData data = EaterState.peek(server).data();
        if (data.newer() || !data.nights().containsKey(DUE)) return;
        List<ServerPlayer> ready = new ArrayList<>();
        try (Perf.Timer perf = Perf.time("eater.signs")) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (data.endSeen().contains(p.getUUID().toString())) continue;
                // Clients that cannot receive the cue are skipped and remain unseen until they
                // can.
                if (!ServerPlayNetworking.canSend(p, EaterCuePayload.TYPE)) continue;
                if (!safe(server, data, p)) continue;
                ready.add(p);
            }
            if (ready.isEmpty()) return;

            Set<String> seen = new LinkedHashSet<>(data.endSeen());
            for (ServerPlayer p : ready) {
                // Only a successful cue marks the player as seen; a failed send is retried a
                // second later.
                if (Eater.cue(p, "end", p.blockPosition(), 0, 0)) {
                    seen.add(p.getUUID().toString());
                    endScreens++;
                    Telemetry.note(server, "eater_end_screen", "none", p);
                }
            }
            EaterState.get(server).update(b -> b.endSeen(seen));
        }
    }

    /**
     * Safe: alive, not a spectator or ghost, on solid ground near home
     * or the Rock, no monster close by, and not in water or lava.
     */
    static boolean safe(MinecraftServer server, EaterData data, ServerPlayer p) {
        if (p.isSpectator() || Ghosts.isGhost(p) || !p.isAlive()) return false;
        ServerLevel lvl = p.level();
        BlockPos home = SkyblockState.peek(server).island();
        // Outside the overworld, or without a home, the distance counts as infinite, so home alone
        // cannot satisfy the rule.
        double fromHome = home == null || lvl != server.overworld()
                ? Double.MAX_VALUE
                : Math.sqrt(p.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5));
        double fromRock = Double.MAX_VALUE;
        if (data.rock().isPresent()) {
            var r = data.rock().get();
            fromRock = lvl != server.overworld() ? Double.MAX_VALUE
                    : Math.sqrt(p.distanceToSqr(
                    (r.minX() + r.maxX()) / 2.0 + 0.5, r.deckY(),
                    (r.minZ() + r.maxZ()) / 2.0 + 0.5));
        }
        boolean solid = p.onGround() && !p.onClimbable() && !p.isFallFlying();
        boolean alone = lvl.getEntitiesOfClass(Monster.class,
                new AABB(p.blockPosition()).inflate(16.0), m -> m.isAlive()).isEmpty();
        boolean dry = !p.isInWater() && !p.isInLava();
        return EndingRules.safe(solid, fromHome, fromRock, !alone, !dry);
    }
}
