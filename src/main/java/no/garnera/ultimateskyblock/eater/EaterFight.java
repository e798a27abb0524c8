package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.place.TellOrder;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The one fight that can be running.
 */
public final class EaterFight {
    public static final String HOLD = "eater_fight";
    /** How far a player can be from the deck and still be shown the bar and
     * the fog. */
    public static final int BAR_RANGE = 96;
    /** How close a player has to be to the deck to see the eyes glow. */
    public static final int GLOW_RANGE = 48;
    /** Ticks between pose updates. */
    private static final int POSE_TICKS = 2;
    /** Ticks between renewals of the threat hold. */
    private static final int HOLD_TICKS = 1200;
    /** Ticks between fog syncs and fall counts. */
    private static final int FOG_TICKS = 20;
    /** Fog mode sent to players while the fight runs. */
    static final int FOG_FIGHT = 2;
    /** Ticks the deck may stay unloaded before the fight is stopped. */
    private static final int UNLOAD_TICKS = 20;

    public enum Reason { WON, LOST, STOPPED }

    /** The fight that is running, or null. */
    private static @Nullable EaterFight current;

    private static long nextId = 1;

    /**
     * Ids start at 1 and rise by one per fight, so parts from an ended fight never match the
     * running one.
     */
    private final long id = nextId++;
    private final ServerLevel level;
    private final ArenaCheck.Result arena;
    private final FightRules.Settings settings;
    private final FightRules.Scale scale;
    private final ChildRules.Rules rules;
    private final double max;
    private final BossBars.Bar bar;
    private final List<EaterLook.Slot> slots;

    /** The eyes and jaws that are in the world.  Anything else found holding
     * the id is a ghost of a fight that already ended. */
    private final List<EaterPart> parts = new ArrayList<>();
    private int side;
    /** Everything summoned by this fight, so the ending can dismiss it. */
    private final List<Entity> extras = new ArrayList<>();
    /** Players currently sent the fight's fog. */
    private final Set<UUID> fogged = new HashSet<>();

    /** Players seen inside the arena box at the last check, for counting falls. */
    private final java.util.Set<java.util.UUID> inside = new java.util.HashSet<>();
    /** Brood still to land for the perch in progress, one per tick.  Zero
     * between perches. */
    private int broodPending;
    private @Nullable BlockPos broodLanding;
    private final List<net.minecraft.world.phys.Vec3> broodTaken = new ArrayList<>();
    private int empty;
    private int unloaded;
    /** Set for exactly the duration of a summon, so {@link #claims} can say
     * yes to the part being spawned. */
    private @Nullable EaterPart joining;
    private double health;
    private FightRules.Phase phase = FightRules.Phase.BELOW;

    private long age;
    private long revealUntil = -1;
    private long perchUntil = -1;
    private boolean mouthOpen;

    /** Deck cells that were solid when the fight began. */
    private final List<int[]> deckCells = new ArrayList<>();
    /** Cells whose four neighbours are not all deck. */
    private final List<int[]> edgeCells = new ArrayList<>();

    /** Upcoming script for the current phase. */
    private final List<FightRules.Event> events = new ArrayList<>();
    /** When the phase began, and how far the schedule reaches. */
    private long phaseStart;
    private long scheduledTo;
    private final List<Due> due = new ArrayList<>();
    private final List<TellOrder.Fired> script = new ArrayList<>();
    private final Map<BlockPos, Integer> bells = new HashMap<>();
    private long bellRestUntil;

    /** Deck cells with a lantern on them, rescanned every few ticks rather
     * than per bite. */
    private List<int[]> lanternCache = List.of();
    /** The age the cache was taken.  -1 forces a scan. */
    private long lanternsAt = -1;

    private int reveals;

    /** A grabbed player and where they were caught.  The grip keeps them
     * there; breaking free is measured from it. */
    private record Held(java.util.UUID who, double x, double y, double z) {}
    private final List<Held> held = new ArrayList<>();
    private long grabStart;
    private double grabDamage;

    /** Every live brood mob, kept so the ending can dismiss it. */
    private final List<Mob> brood = new ArrayList<>();
    /** The bells over the deck, rescanned every few ticks: finding them means
     * walking the chunks under the deck. */
    private List<BlockPos> bellCache = List.of();
    /** -1 forces a scan; a real age is never that. */
    private long bellsAt = -1;
    /** Where the jaw last rose, by x and z. */
    private FightRules.@Nullable Jaw jawAt;
    private final EaterLines lines = new EaterLines(this);

    /** The eater wants a great bite at the next drag tick. */
    private boolean greatWanted;
    /** One at a time: a great bite telegraphed and not yet landed. */
    private boolean greatPending;
    /** The centre of the hole the great bite left, or
     * {@link Integer#MIN_VALUE} when there is no opening. */
    private int holeX = Integer.MIN_VALUE;
    private int holeZ;
    private List<int[]> holeCells = List.of();
    /** Whether the hole has been filled, and for how long. */
    private boolean holeShut;
    private int holeShutFor;
    /** Ticks since the great bite, paused while a line runs. */
    private long mouthSince;
    private FightRules.Mouth mouthPrev = FightRules.Mouth.OPEN;
    /** Where the mouth part sits once a hole is open. */
    private net.minecraft.world.phys.@Nullable Vec3 mouthAt;
    /** Ticks spent outside a line, to the next drag telegraph. */
    private long dragSince;
    /** Whether a drag is telegraphed and not yet landed. */
    private boolean dragPending;
    private int drags;
    private long lineHeldUntil;
    /** A block a player placed in the arena during the drag. */
    private record Placed(BlockPos at, long age) {}
    private final List<Placed> placed = new ArrayList<>();
    private int linesWon;
    private int repairs;

    private EaterFight(ServerLevel level, ArenaCheck.Result arena, int crew) {
        this.level = level;
        this.arena = arena;
        this.settings = FightRules.Settings.of(SkyblockConfig.get());
        this.scale = FightRules.scale(crew, settings);
        this.rules = Children.rules(level.getServer());
        this.max = scale.health();
        this.health = max;
        this.slots = EaterLook.slots(scale.eyes());
        this.side = 0;

        snapshotDeck();

        this.bar = BossBars.show(
                level,
                BossBars.Style.EATER,
                Component.translatable("eater.ultimateskyblock.name"),
                this::sees);
        BossBars.progress(bar, 1f);

        schedulePhase();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            EaterFight fight = current;
            if (fight == null) return;
            try (var timer = Perf.time("eater.fight")) {
                fight.tick(server);
            }
        });
        // Called synchronously from addFreshEntity, so joining is still set and
        // can say yes right away.  Any part not claimed is dismissed.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Parts not claimed by the running fight, including those reloaded from a saved chunk
            // after the fight that made them ended, are discarded as they load.
            if (entity instanceof EaterPart part && !claims(part)) part.discard();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> end(Reason.STOPPED));
        // During the drag, blocks placed in the arena are noted as repairs.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            EaterFight fight = current;
            if (fight != null && fight.phase == FightRules.Phase.DRAG) {
                fight.placing(player, world, hand, hit);
            }
            return InteractionResult.PASS;
        });
    }

    /** Begin the fight.  Returns null if one is already running or the arena
     * will not hold one. */
    public static @Nullable EaterFight start(ServerLevel level, ArenaCheck.Result arena, int crew) {
        MinecraftServer server = level.getServer();
        // Only one fight may run at a time; the checks come before the threat hold is taken so a
        // refused start never holds it.
        if (current != null || !Eater.active(server) || !arena.valid()) return null;
        if (!Threat.hold(server, HOLD)) return null;
        EaterFight fight = new EaterFight(level, arena, crew);
        // current is set before place() so the load hook's claims() can see this fight while the
        // parts are added.
        current = fight;
        fight.place();
        BossBars.update(fight.bar);
        fight.syncFog();
        return fight;
    }

    public static @Nullable EaterFight current() {
        return current;
    }

    /** True if this part was summoned by the current fight and may be in the
     * world.  Anything else found holding the id is a ghost of a fight that
     * already ended, and is dismissed on load. */
    public static boolean claims(EaterPart part) {
        EaterFight fight = current;
        // Both the id and membership are checked: a part from an earlier fight carries an older
        // id, and a part of this fight that was replaced is no longer in parts.
        return fight != null
                && part.fight() == fight.id
                && (fight.parts.contains(part) || fight.joining == part);
    }

    public static void end(Reason reason) {
        EaterFight fight = current;
        if (fight == null) return;
        // current is cleared before finish so anything finish triggers, such as a part's load or a
        // hit, finds no fight and is ignored.
        current = null;
        fight.finish(reason);
    }

    private void finish(Reason reason) {
        MinecraftServer server = level.getServer();
        // Anything the crew did not win is told with the eater sinking.
        if (reason != Reason.WON) {
            for (ServerPlayer player : List.copyOf(bar.players())) {
                Signals.emitTo(player, center(), Signals.Tier.MAJOR, Signals.cue("eater.sink"));
            }
        }
        lines.abort();
        placed.clear();
        BossBars.hide(bar);
        fogOff(server);
        // On a win the extras puff out; otherwise they are simply removed.
        for (Entity extra : extras) {
            if (reason == Reason.WON) Ending.puff(level, extra);
            else extra.discard();
        }
        extras.clear();
        brood.clear();
        broodPending = 0;
        held.clear();
        for (EaterPart part : parts) {
            // A win lets the shown parts settle and sink rather than winking
            // out; hidden ones are discarded.
            if (reason == Reason.WON && part.shown()) part.sink(40);
            else part.discard();
        }
        parts.clear();
        if (reason != Reason.WON) Eater.event(server, Eater.Event.FIGHT_LOST);
        Threat.release(server, HOLD);
        if (reason != Reason.WON) {
            Egg.lost(server);
            no.garnera.ultimateskyblock.run.Telemetry.note(server,
                    "eater_fight", reason.name().toLowerCase(Locale.ROOT) + ":" + (age / 20),
                    null);
        } else {
            // The ending scene is centred on where the jaw last rose.
            Ending.died(level, new Ending.Scene(
                    arena.deckBounds(), List.copyOf(deckCells),
                    jawAt == null ? Double.NaN : jawAt.x(),
                    jawAt == null ? Double.NaN : jawAt.z(),
                    age));
        }
    }

    /** True if this player should be told about anything the fight hears. */
    public static boolean hears(ServerPlayer player) {
        EaterFight fight = current;
        return fight != null && fight.sees(player);
    }

    /** Spawn-veto hook. */
    public static void spawned(Mob mob, EntitySpawnReason reason) {
        if (refuses(mob, reason)) mob.discard();
    }

    /** True if this spawn into the arena should be refused. */
    public static boolean refuses(Mob mob, EntitySpawnReason reason) {
        EaterFight fight = current;
        if (fight == null) return false;
        if (mob.level() != fight.level) return false;
        if (reason != EntitySpawnReason.NATURAL
                && reason != EntitySpawnReason.CHUNK_GENERATION
                && reason != EntitySpawnReason.PATROL) {
            return false;
        }
        return fight.arena.box().isInside(mob.blockPosition());
    }

    /** Routes a hit aimed at one of our parts, if that part still belongs to
     * the running fight. */
    public static void hit(EaterPart part, DamageSource source, float amount) {
        EaterFight fight = current;
        if (fight == null || part.fight() != fight.id) return;
        fight.take(part, source, amount);
    }

    /** The last clink played back to an attacker whose blow did not count. */
    public static record Clink(java.util.UUID recipient, String sound) {}
    private static @Nullable Clink lastClink;
    private static int clinks;
    public static @Nullable Clink lastClink() { return lastClink; }
    public static int clinks() { return clinks; }

    private void take(EaterPart part, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        if (attacker == null || attacker.level() != level) return;
        // Measured from the nearest point of the deck, in all three axes.
        BoundingBox deck = arena.deckBounds();
        double distance = FightRules.distance(
                attacker.getX(), attacker.getY(), attacker.getZ(),
                deck.minX(), deck.minY(), deck.minZ(), deck.maxX(), deck.maxY(), deck.maxZ());
        if (!FightRules.inRange(distance, settings.damageRange())
                || !FightRules.counts(phase, part.kind(), revealed(), perched(), mouthOpen)) {
            // A blow that did not land still answers with a clink.
            clink(attacker);
            return;
        }
        double before = health;
        // Health never drops below zero; the part's factor scales each blow.
        health = Math.max(0, health - amount * FightRules.partFactor(settings, part.kind()));
        // Damage to the jaw while it holds someone counts toward breaking free.
        if (part.kind() == FightRules.Part.JAW && !held.isEmpty()) {
            grabDamage += before - health;
            // Once the jaw's damage breaks the hold the player is freed at once, keeping their
            // motion.
            if (grabState() == FightRules.Hold.FREED) release(true);
        }
        settleHealth();
    }

    /** The bar, the phase and the win follow health, whoever took it. */
    private void settleHealth() {
        BossBars.progress(bar, (float) (health / max));
        FightRules.Phase next = FightRules.phase(health / max, phase);
        if (next != phase) {
            phase = next;
            phaseChanged();
        }
        if (health <= 0) end(Reason.WON);
    }

    /** Plays a shield-block sound to an attacking player, quiet and close. */
    private void clink(Entity attacker) {
        clinks++;
        if (attacker instanceof ServerPlayer player) {
            var hear = SoundEvents.SHIELD_BLOCK;
            player.connection.send(new ClientboundSoundPacket(
                    hear, SoundSource.PLAYERS,
                    player.getX(), player.getY(), player.getZ(), 0.8F, 0.7F, player.getRandom().nextLong()));
            lastClink = new Clink(player.getUUID(), hear.value().location().toString());
        }
    }

    /** Announces a change of phase and resets what belongs to the old one. */
    private void phaseChanged() {
        String name = phase.name().toLowerCase(Locale.ROOT);
        for (ServerPlayer player : List.copyOf(bar.players())) {
            Eater.cue(player, "call", center(), 40, phase.ordinal());
            if (phase != FightRules.Phase.BELOW) {
                Overlay.send(player,
                        Component.translatable("eater.ultimateskyblock.phase." + name));
            }
        }
        no.garnera.ultimateskyblock.run.Telemetry.note(level.getServer(),
                "eater_phase", Integer.toString(phase.ordinal() + 1), null);
        // Leaving EDGE frees any held player, and leaving DRAG ends any line.
        if (phase != FightRules.Phase.EDGE) release(true);
        if (phase != FightRules.Phase.DRAG) lines.abort();
        if (phase == FightRules.Phase.DRAG) {
            // The drag opens with a great bite and a fresh drag clock.
            greatWanted = true;
            dragSince = 0;
            dragPending = false;
        }
        schedulePhase();
        pose();
    }

    private boolean sees(ServerPlayer player) {
        return player.level() == level && distanceTo(player) <= BAR_RANGE;
    }

    private double distanceTo(Entity entity) {
        BoundingBox deck = arena.deckBounds();
        return FightRules.distance(
                entity.getX(), entity.getY(), entity.getZ(),
                deck.minX(), deck.minY(), deck.minZ(), deck.maxX(), deck.maxY(), deck.maxZ());
    }

    private BlockPos center() {
        BoundingBox deck = arena.deckBounds();
        return new BlockPos((deck.minX() + deck.maxX()) / 2, deck.minY(), (deck.minZ() + deck.maxZ()) / 2);
    }

    // --- accessors ----------------------------------------------------------

    public FightRules.Phase phase() { return phase; }
    public ServerLevel level() { return level; }

    public List<TellOrder.Fired> script() { return List.copyOf(script); }
    public int side() { return side; }
    public int reveals() { return reveals; }

    public double health() { return health; }
    /** Sets the pool, clamped to the maximum, moving the bar with it. */
    void setPool(double health) {
        this.health = Math.max(0, Math.min(max, health));
        settleHealth();
    }
    public double maxHealth() { return max; }
    public FightRules.Scale scale() { return scale; }
    public FightRules.Settings settings() { return settings; }
    public ChildRules.Rules rules() { return rules; }
    public ArenaCheck.Result arena() { return arena; }
    public BossBars.Bar bar() { return bar; }
    public long age() { return age; }

    /** Adopts an entity summoned for the fight, so the ending dismisses it. */
    public void adopt(Entity entity) { extras.add(entity); }

    public List<EaterPart> parts() { return List.copyOf(parts); }
    public boolean revealed() { return age <= revealUntil; }
    public boolean perched() { return age <= perchUntil; }
    public boolean mouthOpen() { return mouthOpen; }

    // --- hooks --------------------------------------------------------------

    /** Begins a rise with the configured telegraph. */
    public void rise() { beginRise(FightRules.telegraph(settings.telegraphTicks())); }

    /** How many players the jaw is holding right now. */
    public int held() { return held.size(); }

    /** Sets the REVEAL window and the eyes glow for it. */
    public void reveal(int ticks) {
        revealUntil = age + ticks;
        pose();
        List<EaterPart> eyes = parts.stream().filter(p -> p.kind() == FightRules.Part.EYE).toList();
        List<ServerPlayer> near = level.players().stream()
                .filter(p -> distanceTo(p) <= GLOW_RANGE)
                .toList();
        Glow.send(near, eyes, 0xFFFFFF, ticks);
    }

    /** Sets the PERCH window. */
    public void perch(int ticks) {
        perchUntil = age + ticks;
        pose();
    }

    public void mouth(boolean open) {
        mouthOpen = open;
        pose();
    }

    // --- the model ----------------------------------------------------------

    private void place() {
        for (EaterLook.Slot slot : slots) parts.add(spawnPart(slot));
    }

    /** Creates one part where the current pose says it is and hands it to the
     * world.  The load hook discards unclaimed parts, which is why it goes
     * through {@link #joining}. */
    private EaterPart spawnPart(EaterLook.Slot slot) {
        EaterPart part = new EaterPart(EaterEntities.PART, level);
        part.claim(id, slot.part());
        EaterLook.Pose pose = EaterLook.pose(slot, scale.eyes(), arena.deckBounds(), side, state());
        part.setPos(jawed(slot, pose));
        part.show(pose.shown());
        // joining covers only the addFreshEntity call; the load hook runs inside it, before the
        // part is in parts.
        joining = part;
        level.addFreshEntity(part);
        joining = null;
        return part;
    }

    /** What the pose depends on, as of this tick. */
    private EaterLook.State state() {
        return new EaterLook.State(phase, revealed(), perched(), mouthOpen, age);
    }

    /** Moves every part to where the current state puts it, and respawns any
     * part that has left the world. */
    private void pose() {
        EaterLook.State state = state();
        for (int i = 0; i < parts.size(); i++) {
            EaterPart part = parts.get(i);
            // A part that left the world keeps its slot index, so slots.get(i) always matches
            // parts.get(i).
            if (part.isRemoved()) {
                part = spawnPart(slots.get(i));
                parts.set(i, part);
                // A respawned eye joins a reveal already in progress.
                if (part.kind() == FightRules.Part.EYE && revealed()) {
                    // The glow is sent for the reveal time left, revealUntil - age, so the new eye
                    // dims with the others.
                    Glow.send(level.players().stream().filter(p -> distanceTo(p) <= GLOW_RANGE).toList(),
                            List.of(part), 0xFFFFFF, (int) (revealUntil - age));
                }
                continue;
            }
            EaterLook.Pose pose = EaterLook.pose(slots.get(i), scale.eyes(), arena.deckBounds(), side, state);
            part.setPos(jawed(slots.get(i), pose));
            part.show(pose.shown());
        }
    }

    /** The pose's position, moved to the jaw or the mouth where those have a
     * place of their own. */
    private Vec3 jawed(EaterLook.Slot slot, EaterLook.Pose pose) {
        // The jaw keeps the pose's height but takes the x and z of the last rise; the mouth sits
        // over the great bite's hole once there is one.
        if (slot.part() == FightRules.Part.JAW && pose.shown() && jawAt != null) {
            return new Vec3(jawAt.x(), pose.at().y, jawAt.z());
        }
        if (slot.part() == FightRules.Part.MOUTH && pose.shown() && mouthAt != null) {
            return mouthAt;
        }
        return pose.at();
    }

    /** How many ticks the lantern scan is reused for. */
    private static final int LANTERN_CACHE = 8;

    /** Deck cells with a lantern on them, rescanned every
     * {@link #LANTERN_CACHE} ticks. */
    private List<int[]> lanterns() {
        // Reused for LANTERN_CACHE ticks: a scan taken at age 100 serves through age 107 and is
        // retaken at 108. Setting lanternsAt to -1 forces a scan at once.
        if (lanternsAt >= 0 && age - lanternsAt < LANTERN_CACHE) return lanternCache;
        lanternsAt = age;
        Arena world = new Arena(level, FightRules.wards(rules), 0);
        List<int[]> out = new ArrayList<>();
        // Lanterns are looked for one block above the deck floor, on cells that were solid when
        // the fight began.
        int y = arena.deckBounds().minY() + 1;
        for (int[] cell : deckCells) if (world.lantern(cell[0], y, cell[1])) out.add(cell);
        lanternCache = out;
        return out;
    }

    /** Ticks of script cast at a time. */
    private static final int WINDOW = 6000;
    /** Most fired cues kept in the script. */
    private static final int SCRIPT_MAX = 512;

    private record Due(long at, Runnable run) {}

    /** Restarts the script for the phase just entered. */
    private void schedulePhase() {
        events.clear();
        phaseStart = age;
        scheduledTo = age;
        extendSchedule();
    }

    /** Casts a fresh window of the script.  Called when the phase opens and
     * again as each {@link #WINDOW} runs low. */
    private void extendSchedule() {
        // Each call casts WINDOW ticks beyond the last reach; acts() calls again once fewer than
        // 600 ticks remain, so events are always queued ahead.
        long to = scheduledTo + WINDOW;
        for (FightRules.Event event : FightRules.schedule(phase, phaseStart, to, scale, settings)) {
            // Great bites, drags and mouth shuts are driven by the drag itself,
            // not by the schedule.
            boolean dragsOwn = event.act() == FightRules.Act.GREAT_BITE
                    || event.act() == FightRules.Act.DRAG
                    || event.act() == FightRules.Act.MOUTH_SHUT;
            // Events before scheduledTo were in the previous window and are dropped so none is
            // added twice.
            if (event.at() >= scheduledTo && !dragsOwn) events.add(event);
        }
        scheduledTo = to;
    }

    /** Starts whatever telegraphs now, runs whatever lands now, and casts the
     * next window when this one runs low. */
    private void acts() {
        if (age + 600 >= scheduledTo) extendSchedule();
        Iterator<FightRules.Event> it = events.iterator();
        while (it.hasNext()) {
            FightRules.Event event = it.next();
            // An event whose telegraph time has passed is removed; it only begins if that time is
            // exactly this tick, so one cast late is skipped rather than begun late.
            if (event.telegraphAt() > age) continue;
            it.remove();
            if (event.telegraphAt() == age) begin(event);
        }
        // The index is stepped back after removal so the next entry is not skipped; an act may add
        // more dues, which are seen in the same pass if already due.
        for (int i = 0; i < due.size(); i++) {
            Due act = due.get(i);
            if (act.at() > age) continue;
            due.remove(i--);
            act.run().run();
        }
    }

    /** Starts the telegraph for a scheduled act. */
    private void begin(FightRules.Event event) {
        // The telegraph length is the gap from the tell to the landing, so the Due is set for
        // event.at().
        int telegraph = (int) (event.at() - event.telegraphAt());
        switch (event.act()) {
            case CALL -> beginCall(telegraph);
            case BITE -> beginBite(telegraph);
            case SPRAY -> beginSpray(telegraph);
            case RISE -> beginRise(telegraph);
            default -> {}
        }
    }

    /** Records a fired cue, dropping the oldest once {@link #SCRIPT_MAX} are
     * kept. */
    private void note(String cue, String place) {
        // Oldest first out: with SCRIPT_MAX at 512, the 513th cue drops the first.
        if (script.size() >= SCRIPT_MAX) {
            script.remove(0);
        }
        script.add(new TellOrder.Fired(age, cue, place));
    }

    /** A place in a tellable form: the kind of act and its block. */
    private static String place(String kind, BlockPos at) {
        return kind + "@" + at.getX() + "," + at.getY() + "," + at.getZ();
    }

    /** Emits a cue around a block at the cue's own tier. */
    private void signal(Signals.Cue cue, BlockPos at) {
        Signals.emitWithin(level, at, cue.tier(), cue);
    }

    /** Everyone inside the box, working or not. */
    private List<ServerPlayer> inBox() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (arena.box().isInside(player.blockPosition())) out.add(player);
        }
        return out;
    }

    private List<ServerPlayer> crewInBox() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : inBox()) {
            if (player.isAlive() && !player.isSpectator() && !Ghosts.isGhost(player)) out.add(player);
        }
        return out;
    }

    private boolean onDeck(Entity entity) {
        BoundingBox deck = arena.deckBounds();
        // The deck's max bounds are inclusive block coordinates, so +1 takes in the full width of
        // the last block; vertically a player counts from the floor up to four blocks above it.
        return entity.getX() >= deck.minX() && entity.getX() < deck.maxX() + 1
                && entity.getZ() >= deck.minZ() && entity.getZ() < deck.maxZ() + 1
                && entity.getY() >= deck.minY() && entity.getY() <= deck.minY() + 4;
    }

    /** Sets a player's velocity, replacing what they had, and tells their
     * client. */
    private static void fling(ServerPlayer player, net.minecraft.world.phys.Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    // --- move 1: the call ---------------------------------------------------

    private void beginCall(int telegraph) {
        BlockPos centre = center();
        String place = place("call", centre);
        note("eater.breath", place);
        signal(Signals.cue("eater.breath"), centre);
        for (ServerPlayer player : inBox()) {
            Eater.cue(player, "call", centre, telegraph, phase.ordinal());
        }
        due.add(new Due(age + telegraph, () -> call(place)));
    }

    /** The call lands: players close enough are darkened, and players on the
     * deck whom the call reaches are pushed toward its edge. */
    private void call(String place) {
        note("eater.push", place);
        BoundingBox deck = arena.deckBounds();
        // The deck's true centre in block space: a deck from x 0 to 9 has centre 5.0.
        double cx = (deck.minX() + deck.maxX() + 1) / 2.0;
        double cz = (deck.minZ() + deck.maxZ() + 1) / 2.0;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || Ghosts.isGhost(player)) continue;
            if (FightRules.callDarkens(distanceTo(player))) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, FightRules.CALL_DARKNESS_TICKS, 0, false, true));
            }
            if (!onDeck(player)) continue;
            // Only players on the deck, measured flat from the centre, can be pushed; sneaking is
            // passed to the rule.
            if (!FightRules.callPushes(Math.hypot(player.getX() - cx, player.getZ() - cz), player.isShiftKeyDown())) continue;
            double[] push = FightRules.callPush(player.getX(), player.getZ(),
                    deck.minX(), deck.minZ(), deck.maxX(), deck.maxZ());
            // The push is added to the player's current motion, not set in its place.
            fling(player, player.getDeltaMovement().add(push[0], 0, push[1]));
        }
    }

    // --- move 2: the bite ---------------------------------------------------

    /** The deck cell under a random crew member, preferring those standing on
     * the deck; null if nobody is in the box. */
    private int @Nullable [] pickNear() {
        List<ServerPlayer> crew = crewInBox();
        if (crew.isEmpty()) return null;
        List<ServerPlayer> standing = crew.stream().filter(this::onDeck).toList();
        List<ServerPlayer> from = standing.isEmpty() ? crew : standing;
        // Players standing on the deck are chosen first; only when none is do the others in the
        // box count.
        ServerPlayer who = from.get(level.getRandom().nextInt(from.size()));
        BoundingBox deck = arena.deckBounds();
        // The chosen player's block is clamped into the deck bounds, so a player beside the deck
        // picks its nearest cell.
        return new int[] {
            Math.max(deck.minX(), Math.min(deck.maxX(), who.getBlockX())),
            Math.max(deck.minZ(), Math.min(deck.maxZ(), who.getBlockZ()))};
    }

    private void beginBite(int telegraph) {
        int[] near = pickNear();
        if (near == null) return;
        BoundingBox box = arena.box();
        int y = arena.deckBounds().minY();

        // Widen the search radius until there is enough unwarded deck to eat.
        List<int[]> lanterns = lanterns();
        int ward = settings.lanternWard();
        List<int[]> open = new ArrayList<>();
        var pos = new BlockPos.MutableBlockPos();
        // The radius doubles from 4 while too few open cells are found; past 2048 it stops with
        // whatever was found, so a deck with fewer open cells than biteBlocks does not loop
        // forever.
        for (int radius = 4; open.isEmpty() || open.size() < settings.biteBlocks(); radius *= 2) {
            open.clear();
            for (int[] cell : deckCells) {
                long dx = cell[0] - near[0];
                long dz = cell[1] - near[1];
                // Squared distances are taken in long so large offsets cannot overflow int.
                if (dx * dx + dz * dz > (long) radius * radius) continue;
                if (BiteRules.warded(cell[0], cell[1], lanterns, ward)) continue;
                if (Bites.eatable(level, box, y, pos.set(cell[0], y, cell[1]))) open.add(cell);
            }
            if (radius > 2048) break;
        }
        List<int[]> cluster = BiteRules.cluster(open, near, settings.biteBlocks(), lanterns, ward);
        // Nothing is telegraphed if no cluster can be made; the bite is skipped.
        if (cluster.isEmpty()) return;

        List<BlockPos> cells = new ArrayList<>();
        for (int[] cell : cluster) cells.add(new BlockPos(cell[0], y, cell[1]));
        String place = place("bite", cells.get(0));

        note("eater.bite.tell", place);
        signal(Signals.cue("eater.bite.tell"), cells.get(0));
        Glow.blocks(inBox(), cells, BITE_COLOUR, telegraph);

        due.add(new Due(age + telegraph, () -> bite(cells, place)));
    }

    private static final int BITE_COLOUR = 0xE0602A;
    private static final int SHAKE_TICKS = 15;

    private void bite(List<BlockPos> cells, String place) {
        // Wards are checked again at landing so a lantern placed during the telegraph still
        // protects its cells.
        List<BlockPos> eat = unwardedWithStanding(cells);

        note("eater.bite", place);
        signal(Signals.cue("eater.bite"), cells.get(0));
        for (ServerPlayer player : inBox()) {
            Eater.cue(player, "shake", cells.get(0), SHAKE_TICKS, 0);
        }

        Bites.eat(level, eat);
    }

    /** Most blocks taken above each eaten cell. */
    private static final int STANDING_MAX = 16;

    /** Drops the cells a lantern wards, and adds whatever stands on each
     * surviving cell, up to {@link #STANDING_MAX} blocks. */
    private List<BlockPos> unwardedWithStanding(List<BlockPos> cells) {
        List<int[]> lanterns = lanterns();
        BoundingBox box = arena.box();
        List<BlockPos> eat = new ArrayList<>();
        for (BlockPos cell : cells) {
            if (BiteRules.warded(cell.getX(), cell.getZ(), lanterns, settings.lanternWard())) continue;
            eat.add(cell);
            // Up to STANDING_MAX blocks are taken per cell, stopping at the first air or at the
            // top of the box.
            for (int up = 1; up <= STANDING_MAX; up++) {
                BlockPos above = cell.above(up);
                if (above.getY() > box.maxY() || level.getBlockState(above).isAir()) break;
                eat.add(above);
            }
        }
        return eat;
    }

    // --- move 3: the spray --------------------------------------------------

    /** Whether the deck here has been bitten open. */
    private boolean holeAt(net.minecraft.core.BlockPos.MutableBlockPos pos, int[] cell) {
        return level.getBlockState(pos.set(cell[0], arena.deckBounds().minY(), cell[1])).isAir();
    }

    private void beginSpray(int telegraph) {
        // Columns rise from holes in the deck and from its edge.
        List<int[]> candidates = new ArrayList<>();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        var probe = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int[] cell : deckCells) {
            // Holes and edge cells are merged through the seen set, so a cell that is both is
            // offered only once.
            if (holeAt(probe, cell) && seen.add(ArenaRules.key(cell[0], 0, cell[1]))) candidates.add(cell);
        }
        for (int[] cell : edgeCells) {
            if (seen.add(ArenaRules.key(cell[0], 0, cell[1]))) candidates.add(cell);
        }
        List<int[]> columns = FightRules.sprayColumns(candidates,
                lanterns(), settings.lanternWard(), 3, new Random(level.getRandom().nextLong()));
        if (columns.isEmpty()) return;
        int y = arena.deckBounds().minY();
        List<BlockPos> cells = new ArrayList<>();
        for (int[] column : columns) cells.add(new BlockPos(column[0], y, column[1]));
        telegraphSpray(cells, telegraph);
    }

    /** Telegraphs spray columns at the given cells. */
    public void sprayAt(List<BlockPos> columns) { if (!columns.isEmpty()) telegraphSpray(List.copyOf(columns), FightRules.telegraph(settings.telegraphTicks())); }

    private static final int SPRAY_COLOUR = 0x6AA8E8;

    private void telegraphSpray(List<BlockPos> cells, int telegraph) {
        String place = place("spray", cells.get(0));
        note("eater.spray.tell", place);
        for (BlockPos cell : cells) signal(Signals.cue("eater.spray.tell"), cell);
        Glow.blocks(inBox(), cells, SPRAY_COLOUR, telegraph);
        due.add(new Due(age + telegraph, () -> spray(cells, place)));
    }

    /** The Eater's own damage type.  Throws if the type is not registered. */
    private DamageSource eaterSource() {
        // The damage type is looked up per spray; getOrThrow fails if the data pack does not
        // register it.
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "eater"));
        return new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(key));
    }

    private void spray(List<BlockPos> cells, String place) {
        // The wards are checked again here: a lantern may have been placed
        // between the telegraph and the columns rising.
        List<int[]> lanterns = lanterns();
        List<BlockPos> rising = new ArrayList<>();
        for (BlockPos cell : cells) {
            if (!BiteRules.warded(cell.getX(), cell.getZ(), lanterns, settings.lanternWard())) rising.add(cell);
        }
        note("eater.spray", place);
        DamageSource source = eaterSource();
        for (BlockPos column : rising) signal(Signals.cue("eater.spray"), column);
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || Ghosts.isGhost(player)) continue;
            for (BlockPos column : rising) {
                // Flat distance from the column's centre.
                double dx = player.getX() - (column.getX() + 0.5);
                double dz = player.getZ() - (column.getZ() + 0.5);
                double flat = Math.hypot(dx, dz);
                if (!FightRules.sprayHits(flat)) continue;
                // And within what a column reaches vertically.
                if (player.getY() < column.getY() - 3 || player.getY() > column.getY() + 4) continue;

                lastSpray = source;
                player.hurtServer(level, source, (float) settings.sprayDamage());
                // Thrown away from the column; the velocity is replaced, not
                // added to.
                if (player.isAlive()) {
                    double[] throwing = FightRules.sprayThrow(player.isShiftKeyDown());
                    // The throw's outward speed is spread along the flat direction from the
                    // column; a player standing on the centre is thrown straight up.
                    double out = flat < 0.001 ? 0 : throwing[1] / flat;
                    fling(player, new Vec3(dx * out, throwing[0], dz * out));
                }
                // Each player is hit by one column per spray at most, even where columns overlap.
                break;
            }
        }
    }

    // --- move 4: the rise ---------------------------------------------------

    private void beginRise(int telegraph) {
        List<int[]> crew = new ArrayList<>();
        for (ServerPlayer player : crewInBox()) crew.add(new int[] {player.getBlockX(), player.getBlockZ()});

        Optional<FightRules.Lunge> chosen = FightRules.lungeTarget(crew, lanterns(), edgeCells);
        if (chosen.isEmpty()) return;
        FightRules.Lunge target = chosen.get();

        BoundingBox deck = arena.deckBounds();
        FightRules.Jaw jaw = FightRules.jawFor(edgeCells, target.x(), target.z(),
                deck.minX(), deck.minZ(), deck.maxX(), deck.maxZ());
        side = jaw.side();
        jawAt = jaw;
        pose();

        BlockPos cell = jawCell(jaw);
        String breach = place("breach", cell);
        String grab = place("grab", cell);

        note("eater.bite.tell", breach);
        signal(Signals.cue("eater.bite.tell"), cell);
        note("eater.breath", grab);
        signal(Signals.cue("eater.breath"), cell);

        int y = deck.minY();
        List<BlockPos> outline = new ArrayList<>();
        for (int[] c : deckCells) {
            // Cells are outlined by the distance from their centre to the jaw, the same rule
            // grabAt uses for players.
            if (FightRules.grabs(Math.hypot(c[0] + 0.5 - jaw.x(), c[1] + 0.5 - jaw.z()), settings.grabRadius())) {
                outline.add(new BlockPos(c[0], y, c[1]));
            }
        }
        if (target.lantern()) outline.add(new BlockPos(target.x(), y + 1, target.z()));
        if (!outline.isEmpty()) Glow.blocks(inBox(), outline, RISE_COLOUR, telegraph);

        due.add(new Due(age + telegraph, () -> lunge(target, jaw, breach, grab)));
    }

    private BlockPos jawCell(FightRules.Jaw jaw) {
        return new BlockPos(jaw.cellX(), arena.deckBounds().minY(), jaw.cellZ());
    }

    private void lunge(FightRules.Lunge target, FightRules.Jaw jaw, String breach, String grab) {
        // A rise that lands after the phase has left EDGE does nothing.
        if (phase != FightRules.Phase.EDGE) return;

        side = jaw.side();
        jawAt = jaw;

        BoundingBox deck = arena.deckBounds();
        BlockPos cell = jawCell(jaw);

        note("eater.breach", breach);
        signal(Signals.cue("eater.breach"), cell);
        for (ServerPlayer player : inBox()) {
            Eater.cue(player, "shake", cell, SHAKE_TICKS, 0);
        }

        if (target.lantern()) {
            BlockPos lantern = new BlockPos(target.x(), deck.minY() + 1, target.z());
            if (Bites.isLantern(level.getBlockState(lantern))) {
                level.destroyBlock(lantern, true);
                // A lantern was destroyed, so the cache is dropped and the next ward check
                // rescans.
                lanternsAt = -1;
            }
        }

        grabAt(jaw, cell, grab);
        perch(FightRules.perchTicks(settings, rules));
        note("eater.perch", place("perch", cell));
        signal(Signals.cue("eater.perch"), cell);
        brood.removeIf(mob -> mob.isRemoved() || !mob.isAlive());
        // Brood brought is limited by how many are still alive against the cap.
        int bring = FightRules.broodRoom(brood.size(), settings.broodMaxAlive(), scale.brood());
        if (bring > 0) {
            broodLanding = new BlockPos(cell.getX(), deck.minY() + 1, cell.getZ());
            broodPending = bring;
            broodTaken.clear();
            // The first now, the rest one per tick.
            bringBrood();
        }
    }

    /** Lands the next brood mob for the perch in progress, one per call. */
    private void bringBrood() {
        if (broodPending <= 0 || broodLanding == null) return;
        broodPending--;
        for (var mob : Horrors.brood(
                level, broodLanding, 1, settings.broodDazeTicks(), broodTaken)) {
            adopt(mob);
            brood.add(mob);
        }
    }

    /** Catches everyone at deck level within reach of the jaw as it lands and
     * starts the hold. */
    private void grabAt(FightRules.Jaw jaw, BlockPos cell, String place) {
        int y = arena.deckBounds().minY();
        List<Held> caught = new ArrayList<>();
        for (ServerPlayer player : crewInBox()) {
            // Only players from one block below the deck floor to four above it are caught.
            if (player.getY() < y - 1 || player.getY() > y + 4) continue;
            if (!FightRules.grabs(Math.hypot(player.getX() - jaw.x(), player.getZ() - jaw.z()), settings.grabRadius())) continue;
            caught.add(new Held(player.getUUID(), player.getX(), player.getY(), player.getZ()));
        }
        // With nobody caught, any earlier hold stays as it was.
        if (caught.isEmpty()) return;
        held.clear();
        held.addAll(caught);
        grabStart = age;
        grabDamage = 0;

        note("eater.grab", place);
        signal(Signals.cue("eater.grab"), cell);

        no.garnera.ultimateskyblock.run.Telemetry.count(level.getServer(), "eater.grabs", caught.size());
    }

    private FightRules.Hold grabState() {
        // The hold ends by damage to the jaw reaching grabBreak, giving FREED, or by time reaching
        // grabHoldTicks, giving LET_GO; which comes first is FightRules' choice.
        return FightRules.hold((int) (age - grabStart), grabDamage, settings.grabBreak(), settings.grabHoldTicks());
    }

    private void holds() {
        switch (grabState()) {
            case FREED -> release(true);
            case LET_GO -> release(false);
            case HELD -> {
                for (Held h : held) {
                    ServerPlayer player = level.getServer().getPlayerList().getPlayer(h.who());
                    if (player == null || player.level() != level || !player.isAlive()) continue;
                    // Pinned where they were caught; the slack lets small
                    // knocks pass without a teleport every tick.
                    if (player.distanceToSqr(h.x(), h.y(), h.z()) > 0.25) {
                        player.teleportTo(h.x(), h.y(), h.z());
                    }
                    fling(player, net.minecraft.world.phys.Vec3.ZERO);
                }
            }
            default -> {}
        }
    }

    private void release(boolean freed) {
        if (held.isEmpty()) return;
        BoundingBox deck = arena.deckBounds();
        int counted = 0;
        // Copied so the loop reads a fixed list.
        for (Held h : List.copyOf(held)) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(h.who());
            // Players who left, changed level or died are skipped and not counted as freed.
            if (player == null || player.level() != level || !player.isAlive()) continue;
            counted++;
            // A freed player keeps the speed they broke free with.  A let-go
            // one is placed where FightRules lets go of them, with no shove.
            if (!freed) {
                double[] out = FightRules.letGoAt(player.getX(), player.getZ(),
                        deck.minX(), deck.minZ(), deck.maxX(), deck.maxZ());
                player.teleportTo(out[0], player.getY(), out[1]);
                fling(player, net.minecraft.world.phys.Vec3.ZERO);
            }
        }
        held.clear();
        note(freed ? "eater.grab.freed" : "eater.grab.letgo", place("grab", jawAt != null ? jawCell(jawAt) : center()));
        if (freed && counted > 0) {
            no.garnera.ultimateskyblock.run.Telemetry.count(level.getServer(), "eater.grabs_freed", counted);
        }
    }

    /** Ticks between brood trail signals. */
    private static final int BROOD_TRAIL_TICKS = 10;

    /** Signals where each live brood mob is, and forgets the dead ones. */
    private void broodTrail() {
        java.util.Iterator<Mob> it = brood.iterator();
        while (it.hasNext()) {
            Mob mob = it.next();
            // A dead brood mob is dropped from extras too, so the ending does not touch it.
            if (mob.isRemoved() || !mob.isAlive()) { it.remove(); extras.remove(mob); continue; }
            Signals.emitWithin(level, mob.blockPosition(), Signals.Tier.MINOR, Signals.cue("brood.look"));
        }
    }

    private static final int GREAT_COLOUR = 0xFF3030;

    /** The deck cells that are still solid. */
    private List<int[]> standingCells() {
        int y = arena.deckBounds().minY();
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        List<int[]> out = new ArrayList<>();
        for (int[] cell : deckCells) {
            if (!level.getBlockState(pos.set(cell[0], y, cell[1])).isAir()) out.add(cell);
        }
        return out;
    }

    /** One tick of the drag phase: the great bite, the lines, the drag, the
     * mouth, and the repairs. */
    private void drag() {
        greatBiteTick();
        lines.tick();
        dragTick();
        mouthTick();
        if (!placed.isEmpty()) settlePlaced();
    }

    private static final int DRAG_COLOUR = 0xA040C0;
    /** Ticks between checks of whether the hole has been filled. */
    private static final int HOLE_LOOK = 10;

    /** Starts a wanted great bite, or watches the open hole and wants a new
     * bite once it has been filled long enough. */
    private void greatBiteTick() {
        if (greatPending) return;
        if (greatWanted) {
            greatWanted = false;
            beginGreatBite();
            return;
        }
        // The hole is checked every HOLE_LOOK ticks; any open cell resets the filled time to zero.
        if (holeX == Integer.MIN_VALUE || age % HOLE_LOOK != 0) return;
        holeShut = holeFilled();
        holeShutFor = holeShut ? holeShutFor + HOLE_LOOK : 0;
        // Once filled long enough the hole is forgotten, the mouth shuts and a new great bite is
        // wanted.
        if (FightRules.holeRefilled(holeShutFor)) {
            holeX = Integer.MIN_VALUE;
            holeShutFor = 0;
            holeShut = false;
            greatWanted = true;
            mouth(false);
        }
    }

    /** Whether every cell of the hole is solid again. */
    private boolean holeFilled() {
        int y = arena.deckBounds().minY();
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int[] cell : holeCells) {
            if (level.getBlockState(pos.set(cell[0], y, cell[1])).isAir()) return false;
        }
        return true;
    }

    private void beginGreatBite() {
        BoundingBox deck = arena.deckBounds();
        List<int[]> standing = standingCells();
        Optional<FightRules.GreatBite> chosen = FightRules.greatBiteCentre(standing, lanterns(),
                settings.lanternWard(), settings.mouthRadius(),
                (deck.minX() + deck.maxX() + 1) / 2.0, (deck.minZ() + deck.maxZ() + 1) / 2.0);
        if (chosen.isEmpty()) return;
        FightRules.GreatBite target = chosen.get();

        int y = deck.minY();
        int telegraph = FightRules.telegraph(settings.greatBiteTicks());
        BlockPos cell = new BlockPos(target.x(), y, target.z());
        String place = place("jaws", cell);

        List<BlockPos> outline = new ArrayList<>();
        // A target on a lantern outlines only the lantern; the bite then takes it and asks again,
        // so a warded spot costs a telegraph but never eats deck.
        if (target.lantern()) {
            outline.add(new BlockPos(target.x(), y + 1, target.z()));
        } else {
            for (int[] c : FightRules.disc(standing, target.x(), target.z(), settings.mouthRadius())) {
                outline.add(new BlockPos(c[0], y, c[1]));
            }
        }

        // Set before the Due so greatBiteTick does not start a second one while this one is
        // telegraphed.
        greatPending = true;
        note("eater.mouth.tell", place);
        signal(Signals.cue("eater.mouth.tell"), cell);
        Glow.blocks(inBox(), outline, GREAT_COLOUR, telegraph);
        due.add(new Due(age + telegraph, () -> greatBite(target, place)));
    }

    private void greatBite(FightRules.GreatBite target, String place) {
        greatPending = false;
        int y = arena.deckBounds().minY();
        BlockPos cell = new BlockPos(target.x(), y, target.z());

        note("eater.jaws", place);
        signal(Signals.cue("eater.jaws"), cell);
        for (ServerPlayer player : inBox()) {
            Eater.cue(player, "shake", cell, SHAKE_TICKS, 0);
        }

        // A bite aimed at a lantern takes the lantern and tries again.
        if (target.lantern()) {
            BlockPos lantern = cell.above();
            if (Bites.isLantern(level.getBlockState(lantern))) level.destroyBlock(lantern, true);
            lanternsAt = -1;
            greatWanted = true;
            return;
        }

        holeX = target.x();
        holeZ = target.z();
        // The hole is taken from the deck as it began, so cells already eaten still count toward
        // the refill check.
        holeCells = FightRules.disc(deckCells, target.x(), target.z(), settings.mouthRadius());
        holeShut = false;
        holeShutFor = 0;
        List<BlockPos> hole = new ArrayList<>();
        for (int[] c : holeCells) {
            if (!level.getBlockState(new BlockPos(c[0], y, c[1])).isAir()) hole.add(new BlockPos(c[0], y, c[1]));
        }
        Bites.eat(level, unwardedWithStanding(hole));

        // The mouth sits one block below the centre of the hole.
        mouthAt = new net.minecraft.world.phys.Vec3(target.x() + 0.5, y - 1.0, target.z() + 0.5);
        mouthSince = 0;
        mouthPrev = FightRules.Mouth.OPEN;
        mouth(true);
    }

    private BlockPos mouthCell() {
        return new BlockPos(holeX, arena.deckBounds().minY(), holeZ);
    }

    /** The mouth's own cycle over the hole: notes each turn as it changes and
     * opens or shuts the mouth to match. */
    private void mouthTick() {
        if (holeX == Integer.MIN_VALUE) return;
        // The mouth clock stops while a line runs.
        if (!lines.running()) mouthSince++;
        var now = FightRules.mouthCycle(mouthSince, scale.mouthOpenTicks());
        if (now != mouthPrev) {
            BlockPos cell = mouthCell();
            if (now == FightRules.Mouth.TELL) {
                note("eater.mouth.tell", place("shut", cell));
                signal(Signals.cue("eater.mouth.tell"), cell);
            } else if (now == FightRules.Mouth.SHUT) {
                note("eater.mouth.shut", place("shut", cell));
            }
            mouthPrev = now;
        }
        // A line holds the mouth open while it runs.
        boolean open = lines.running() || (FightRules.mouthOpen(now) && !holeShut);
        if (open != mouthOpen) {
            mouth(open);
        }
    }

    private void dragTick() {
        if (FightRules.dragWaits(lines.running(), age, lineHeldUntil)) return;
        dragSince++;
        int telegraph = FightRules.telegraph(settings.telegraphTicks());
        // The tell starts telegraph ticks early so the drag lands at dragTicks; with dragTicks 200
        // and telegraph 40 it begins at 160. If the telegraph is longer than dragTicks it begins
        // at once.
        if (dragPending || dragSince < Math.max(scale.dragTicks(), telegraph) - telegraph) return;
        beginDrag(telegraph);
    }

    private void beginDrag(int telegraph) {
        BoundingBox deck = arena.deckBounds();
        int y = deck.minY();
        BoundingBox box = arena.box();
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Only what is standing can be eaten.
        List<int[]> solid = standingCells();
        List<int[]> ordered = BiteRules.dragRing(solid,
                deck.minX(), deck.minZ(), deck.maxX(), deck.maxZ(), solid.size(),
                lanterns(), settings.lanternWard());
        List<int[]> ring = new ArrayList<>();
        for (int[] cell : ordered) {
            // Cells are taken in the ring's order until dragBlocks are found that can be eaten.
            if (ring.size() >= scale.dragBlocks()) break;
            if (Bites.eatable(level, box, y, pos.set(cell[0], y, cell[1]))) ring.add(cell);
        }
        // With nothing to eat the clock restarts instead of retrying every tick.
        if (ring.isEmpty()) {
            dragSince = 0;
            return;
        }
        List<BlockPos> cells = new ArrayList<>();
        for (int[] c : ring) cells.add(new BlockPos(c[0], y, c[1]));
        String place = place("drag", cells.get(0));

        dragPending = true;
        note("eater.drag.tell", place);
        signal(Signals.cue("eater.drag.tell"), cells.get(0));
        Glow.blocks(inBox(), cells, DRAG_COLOUR, telegraph);
        due.add(new Due(age + telegraph, () -> dragLands(cells, place)));
    }

    private void dragLands(List<BlockPos> cells, String place) {
        dragPending = false;
        dragSince = 0;
        // Wards are checked again as the drag lands, and whatever stands on
        // the surviving cells goes with them.
        List<BlockPos> eat = unwardedWithStanding(cells);
        note("eater.drag", place);
        signal(Signals.cue("eater.drag"), cells.get(0));
        for (ServerPlayer player : inBox()) {
            Eater.cue(player, "shake", cells.get(0), SHAKE_TICKS, 0);
        }
        Bites.eat(level, eat);
        drags++;
        syncFog();
    }

    // --- repairs ------------------------------------------------------------

    private void placing(Player player, Level world, InteractionHand hand, BlockHitResult hit) {
        if (world != level || !(player instanceof ServerPlayer)) return;
        if (!(player.getItemInHand(hand).getItem() instanceof BlockItem)) return;
        // At most PLACED_MAX placements are noted at once; more are ignored.
        if (placed.size() >= PLACED_MAX) return;
        BlockPos at = hit.getBlockPos();
        // A click on a block that cannot be replaced places against its face, so the placement is
        // recorded on the neighbour.
        if (!level.getBlockState(at).canBeReplaced()) at = at.relative(hit.getDirection());
        if (arena.box().isInside(at)) placed.add(new Placed(at.immutable(), age));
    }

    /** A noted placement that is solid counts as a repair; one still empty
     * after two ticks is forgotten. */
    private void settlePlaced() {
        java.util.Iterator<Placed> it = placed.iterator();
        while (it.hasNext()) {
            Placed p = it.next();
            if (!level.getBlockState(p.at()).isAir()) {
                it.remove();
                repairs++;
                no.garnera.ultimateskyblock.run.Telemetry.count(level.getServer(), "eater.repairs", 1);
            } else if (age - p.age() >= 2) {
                it.remove();
            }
        }
    }

    private static final int PLACED_MAX = 64;

    /** Whether this angler may hook this mouth part now. */
    boolean canLine(ServerPlayer angler, EaterPart mouth) {
        return phase == FightRules.Phase.DRAG
                && mouthOpen
                && mouth.kind() == FightRules.Part.MOUTH
                && angler.level() == level
                && angler.isAlive()
                && !angler.isSpectator()
                && !Ghosts.isGhost(angler)
                && FightRules.inRange(distanceTo(angler), settings.damageRange());
    }

    void lineStarted() {
        note("eater.line", place("line", mouthCell()));
    }

    /** A won line takes health from the same pool as a hit and holds the drag
     * off for a while. */
    void lineWon() {
        note("eater.line.won", place("line", mouthCell()));
        // A won line takes its damage from the same health pool as blows and runs the same bar,
        // phase and win checks.
        health = Math.max(0, health - FightRules.lineDamage(settings, max));
        lineHeldUntil = age + FightRules.lineHoldTicks(settings, rules);
        linesWon++;
        no.garnera.ultimateskyblock.run.Telemetry.count(level.getServer(), "eater.lines_won", 1);
        settleHealth();
    }

    public EaterLines lines() { return lines; }
    public int drags() { return drags; }
    public int linesWon() { return linesWon; }
    public int repairs() { return repairs; }
    public long lineHeldUntil() { return lineHeldUntil; }
    public long dragSince() { return dragSince; }
    public @Nullable BlockPos hole() { return holeX == Integer.MIN_VALUE ? null : mouthCell(); }
    /** Ticks since the great bite, paused while a line runs. */
    public long mouthSince() { return mouthSince; }

    // --- bells --------------------------------------------------------------

    /** Finds the bells over the deck, scanning only chunks that are loaded. */
    private void refreshBells() {
        BoundingBox deck = arena.deckBounds();
        BoundingBox box = arena.box();
        List<BlockPos> found = new ArrayList<>();
        // >> 4 turns block coordinates into chunk coordinates; only loaded chunks are read, so
        // bells in an unloaded chunk are not found.
        for (int cx = deck.minX() >> 4; cx <= deck.maxX() >> 4; cx++) {
            for (int cz = deck.minZ() >> 4; cz <= deck.maxZ() >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof BellBlockEntity)) continue;
                    BlockPos at = entity.getBlockPos();
                    if (at.getX() < deck.minX() || at.getX() > deck.maxX()) continue;
                    if (at.getZ() < deck.minZ() || at.getZ() > deck.maxZ()) continue;
                    // A bell counts from the deck floor up to the top of the box.
                    if (at.getY() < deck.minY() || at.getY() > box.maxY()) continue;
                    found.add(at.immutable());
                }
            }
        }
        bellCache = found;
        bellsAt = age;
    }

    /** Detects a fresh ring by a bell's shake count restarting, or by a newly
     * seen shake that has only just begun, and rings for the first one. */
    private void pollBells() {
        if (bellsAt < 0 || age - bellsAt >= BELL_REFRESH) refreshBells();
        if (bellCache.isEmpty()) {
            bells.clear();
            return;
        }
        // The map is only allocated when some bell is shaking.
        Map<BlockPos, Integer> next = null;
        BlockPos rung = null;
        for (BlockPos at : bellCache) {
            if (!(level.getBlockEntity(at) instanceof BellBlockEntity bell)) continue;
            Integer last = bells.get(at);
            // A ring is a bell shaking with its tick count no higher than last seen, meaning it
            // restarted; a bell first seen shaking counts only while its ticks are at most
            // BELL_NEW.
            boolean rang = bell.shaking && (last == null
                    ? bell.ticks <= BELL_NEW
                    : bell.ticks <= last);
            if (bell.shaking) {
                if (next == null) next = new HashMap<>();
                next.put(at, bell.ticks);
            }
            // Only the first ringing bell found is acted on per tick.
            if (rang && rung == null) rung = at;
        }
        bells.clear();
        if (next != null) bells.putAll(next);
        if (rung != null) ring(rung);
    }

    /** Ticks between bell rescans. */
    private static final int BELL_REFRESH = 5;

    /** A bell rang: unless the bells are resting, the eater turns to that
     * side and its eyes are revealed. */
    private void ring(BlockPos bell) {
        // While the bells rest a ring does nothing, yet its shake count is still stored so the
        // same ring is not taken later.
        if (!FightRules.bellReady(age, bellRestUntil)) return;
        int ticks = FightRules.revealTicks(settings, rules);
        BoundingBox deck = arena.deckBounds();
        side = FightRules.flankSide((deck.minX() + deck.maxX() + 1) / 2.0,
                (deck.minZ() + deck.maxZ() + 1) / 2.0,
                bell.getX() + 0.5, bell.getZ() + 0.5);
        bellRestUntil = FightRules.restUntil(age, ticks, scale.bellRestTicks());
        reveals++;
        note("eater.reveal", place("reveal", bell));
        signal(Signals.cue("eater.reveal"), bell);
        reveal(ticks);

        Telemetry.count(level.getServer(), "eater.bells", 1);
        for (ServerPlayer player : crewInBox()) {
            Hints.deed(player, "eater_bell_rung");
        }
    }

    /** The most shake ticks a first-seen bell may have to count as just rung. */
    private static final int BELL_NEW = 7;

    // --- fog ----------------------------------------------------------------

    public int fogY() {
        return FightRules.fogY(arena.deckBounds().minY(), phase, health / max, drags);
    }

    private void syncFog() {
        int y = fogY();
        BlockPos centre = center();
        BlockPos at = new BlockPos(centre.getX(), y, centre.getZ());
        for (ServerPlayer player : level.players()) {
            boolean should = sees(player);
            // The fog is sent again each sync to everyone in range; anyone who leaves range has
            // their fog given back.
            if (should) { Eater.cue(player, "fog", at, 0, FOG_FIGHT); fogged.add(player.getUUID()); }
            else if (fogged.remove(player.getUUID())) Shadow.fog(level.getServer(), player);
        }
    }

    private void fogOff(MinecraftServer server) {
        for (java.util.UUID id : fogged) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) Shadow.fog(server, player);
        }
        fogged.clear();
    }
    private static @Nullable DamageSource lastSpray;
    /** The damage source the last spray column dealt. */
    public static @Nullable DamageSource lastSpray() { return lastSpray; }
    private static final int RISE_COLOUR = 0xD04060;

    private void countFalls(MinecraftServer server) {
        BoundingBox box = arena.box();
        int floor = arena.deckBounds().minY();
        for (ServerPlayer player : level.players()) {
            java.util.UUID id = player.getUUID();
            if (!player.isAlive() || player.isSpectator() || Ghosts.isGhost(player)) { inside.remove(id); continue; }
            if (box.isInside(player.blockPosition())) { inside.add(id); continue; }
            // A fall is a player who was in the box at the last check, is now outside it and below
            // the deck floor.
            if (inside.remove(id) && player.getY() < floor) {
                Telemetry.count(server, "eater.falls", 1);
            }
        }
    }

    /** Records the solid deck cells and the edge among them, once, when the
     * fight begins.  Cells in unloaded chunks are skipped. */
    private void snapshotDeck() {
        BoundingBox deck = arena.deckBounds();
        int y = deck.minY();
        java.util.Set<Long> in = new java.util.HashSet<>();
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = deck.minX(); x <= deck.maxX(); x++) {
            for (int z = deck.minZ(); z <= deck.maxZ(); z++) {
                pos.set(x, y, z);
                // Columns in unloaded chunks are left out for the whole fight, since the snapshot
                // is taken only once.
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
                if (level.getBlockState(pos).isAir()) continue;
                deckCells.add(new int[] {x, z});
                in.add(ArenaRules.key(x, 0, z));
            }
        }
        for (int[] cell : deckCells) {
            // An edge cell is one whose four neighbours are not all deck.
            if (!in.contains(ArenaRules.key(cell[0] + 1, 0, cell[1]))
                    || !in.contains(ArenaRules.key(cell[0] - 1, 0, cell[1]))
                    || !in.contains(ArenaRules.key(cell[0], 0, cell[1] + 1))
                    || !in.contains(ArenaRules.key(cell[0], 0, cell[1] - 1))) {
                edgeCells.add(cell);
            }
        }
    }

    // --- lifecycle ----------------------------------------------------------

    /** Whether every chunk under the deck is loaded. */
    private boolean loaded() {
        BoundingBox deck = arena.deckBounds();
        for (int x = deck.minX() >> 4; x <= deck.maxX() >> 4; x++) {
            for (int z = deck.minZ() >> 4; z <= deck.maxZ() >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /** Whether any living, non-ghost player is inside the box. */
    private boolean anyoneInBox() {
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !Ghosts.isGhost(player)
                    && arena.box().isInside(player.blockPosition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One server tick of the fight, in a fixed order: age first so every window and telegraph
     * below compares against this tick; the unload, empty and hold checks come before any act so a
     * fight that ends here touches nothing else.
     */
    private void tick(MinecraftServer server) {
        age++;
        // While any chunk under the deck is missing, nothing else runs; UNLOAD_TICKS such ticks in
        // a row end the fight as STOPPED, and one loaded tick resets the count.
        if (!loaded()) {
            if (++unloaded >= UNLOAD_TICKS) end(Reason.STOPPED);
            return;
        }
        unloaded = 0;
        empty = FightRules.nextEmpty(empty, anyoneInBox());
        if (FightRules.lost(empty, settings.loseTicks())) {
            end(Reason.LOST);
            return;
        }
        // The threat hold is renewed every HOLD_TICKS; if it cannot be renewed the fight stops
        // rather than run without it.
        if (age % HOLD_TICKS == 0 && !Threat.hold(server, HOLD)) {
            end(Reason.STOPPED);
            return;
        }
        if (age % POSE_TICKS == 0) pose();
        if (age % FOG_TICKS == 0) {
            syncFog();
            countFalls(server);
        }
        // Acts run before the phase hooks so a telegraph that lands this tick has landed before
        // bells, drag or holds read the state.
        acts();
        if (broodPending > 0) bringBrood();
        // Bells only reveal while the eater is below; in later phases a ring is ignored and the
        // bell map is left as it was.
        if (phase == FightRules.Phase.BELOW) pollBells();
        if (phase == FightRules.Phase.DRAG) drag();
        if (!held.isEmpty()) holds();
        if (!brood.isEmpty() && age % BROOD_TRAIL_TICKS == 0) broodTrail();
    }
}
