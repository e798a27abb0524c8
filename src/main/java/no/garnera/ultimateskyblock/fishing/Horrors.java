package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class Horrors {
    public record Hooked(UUID angler, String horror, UUID group, long landed, long dazed) {
        static final Codec<Hooked> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("angler").forGetter(Hooked::angler),
                Codec.STRING.fieldOf("horror").forGetter(Hooked::horror),
                UUIDUtil.CODEC.fieldOf("group").forGetter(Hooked::group),
                Codec.LONG.fieldOf("landed").forGetter(Hooked::landed),
                Codec.LONG.fieldOf("dazed").forGetter(Hooked::dazed)).apply(i, Hooked::new));
    }

    private static final AttachmentType<Hooked> HOOKED = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hooked_horror"),
            b -> b.persistent(Hooked.CODEC));

    public static final SoundEvent LANDS = sound("fishing.horror.land");
    public static final SoundEvent SINKS = sound("fishing.horror.sink");

    private static final DustParticleOptions RED = new DustParticleOptions(0xA8202E, 1.2F);
    private static final DustParticleOptions STAR = new DustParticleOptions(0xFFF0A0, 0.8F);
    public static final int WRANGLER_GLOW = 0xE04848;

    private static final int MOTE_TICKS = 10;
    private static final int STAR_TICKS = 4;
    private static final int DAZE_AMPLIFIER = 4;
    private static final int HEIGHT = 3;
    private static final double STEP = 0.25;

    private static final Map<UUID, Mob> LOADED = new LinkedHashMap<>();

    private Horrors() {}

    static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            // Only mobs already carrying the attachment, such as persisted horrors reloading from
            // a save, are tracked on load.
            if (e instanceof Mob mob && mob.hasAttached(HOOKED)) {
                LOADED.put(mob.getUUID(), mob);
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((e, level) -> {
            if (e instanceof Mob) LOADED.remove(e.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(Horrors::tick);
        // The static map would otherwise keep mobs from a stopped server into the next one in the
        // same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LOADED.clear());
    }

    private static SoundEvent sound(String id) {
        Identifier name = Identifier.fromNamespaceAndPath("ultimateskyblock", id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, name, SoundEvent.createVariableRangeEvent(name));
    }

    /** Rolls for a horror on this bite. Never on the first cast, never for fake players, never over the cap. */
    public static VoidFishing.@Nullable Outcome bite(VoidFishing.Line line, boolean firstCast) {
        ServerPlayer angler = line.angler();
        if (firstCast || angler instanceof FakePlayer) return null;
        Dread.bite(angler, DepthBands.of(line).index());
        RandomSource random = line.level().getRandom();
        double chance = chance(angler);
        // A chance of zero or less returns before any random number is drawn.
        if (chance <= 0 || random.nextDouble() >= chance) return null;
        Horror horror = Horror.pick(line.level().dimension(), random);
        // When no horror kind exists for this dimension, nothing is rolled against the cap.
        if (horror == null || alive(angler) >= maxAlive(angler)) return null;
        Dread.thrashed(angler);
        return outcome(horror);
    }

    /** Max concurrent hooked groups for this angler. Widened when Night-Line is both honed and
     *  opted in. */
    public static int maxAlive(ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return Honed.has(angler, Perk.NIGHT_LINE) && PerkToggles.opted(angler, Perk.NIGHT_LINE)
                ? cfg.wranglerMaxAlive : cfg.horrorMaxAlive;
    }

    /** The horror chance for a bite: night (or dusk with the rot lure), scaled by Night-Line and bait. */
    public static double chance(ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        MinecraftServer server = angler.level().getServer();
        ItemStack rod = angler.getMainHandItem().is(net.minecraft.world.item.Items.FISHING_ROD)
                ? angler.getMainHandItem() : angler.getOffhandItem();
        boolean rot = Bait.rot(angler, rod);
        double baitFactor = rot ? Bait.ROT_LURE.horrorFactor() : Bait.of(angler).horrorFactor();
        double multiplier = HorrorRules.multiplier(Perk.NIGHT_LINE.has(angler),
                cfg.nightLineHorrorMultiplier, baitFactor, cfg.horrorMaxMultiplier);
        // The dusk window is ticks 12000 to 13000 of the day, and it counts only with the rot
        // lure.
        boolean dusk = rot && SpeciesRules.inWindow(SpeciesRules.timeOfDay(server.overworld().getOverworldClockTime()), 12000, 13000);
        boolean nightNow = night(server) || dusk;
        if (Dread.on())
            return DreadRules.horrorChance(nightNow, fullMoon(server), cfg.dreadOneIn,
                    cfg.dreadStages, Dread.value(angler), cfg.dreadMax, multiplier);
        return HorrorRules.chance(nightNow, fullMoon(server), cfg.horrorChanceNight,
                cfg.horrorChanceFullMoon, multiplier);
    }

    public static boolean night(MinecraftServer server) {
        return HorrorRules.night(server.overworld().getOverworldClockTime());
    }

    public static boolean fullMoon(MinecraftServer server) {
        return server.overworld().environmentAttributes().getDimensionValue(EnvironmentAttributes.MOON_PHASE)
                == MoonPhase.FULL_MOON;
    }

    /** A horror outcome: its only item is the horror's curio, named after it. */
    public static VoidFishing.Outcome outcome(Horror horror) {
        ItemStack sign = new ItemStack(horror.curio());
        sign.set(DataComponents.CUSTOM_NAME, horror.displayName());
        return new VoidFishing.Outcome(VoidFishing.Category.HORROR, List.of(sign), null, null, false);
    }

    /** The horror behind an outcome, from the curio it carries (null: not a horror). */
    public static @Nullable Horror kind(VoidFishing.Outcome outcome) {
        return outcome.category() == VoidFishing.Category.HORROR && !outcome.items().isEmpty()
                ? Horror.byCurio(outcome.items().getFirst()) : null;
    }

    /** Red dust and smoke at the bobber; a larger burst when the thrash starts. */
    static void thrash(ServerLevel level, double x, double y, double z, boolean first) {
        level.sendParticles(RED, x, y, z, first ? 12 : 3, 0.3, 0.15, 0.3, 0.0);
        level.sendParticles(ParticleTypes.SMOKE, x, y, z, first ? 8 : 2, 0.2, 0.1, 0.2, 0.02);
    }

    public static void declined(ServerPlayer angler, VoidFishing.@Nullable Outcome bite) {
        if (bite != null && bite.category() == VoidFishing.Category.HORROR) VoidFishing.tell(angler, bite);
    }

    /** The horror surfaces at the catch moment; the catch itself is nothing. It lands on a
     *  standable block near the cast, or the line snaps when there is no room or the cap is reached. */
    public static List<ItemStack> land(VoidFishing.Line line, VoidFishing.Outcome outcome) {
        ServerPlayer angler = line.angler();
        ServerLevel level = line.level();
        Horror kind = kind(outcome);
        if (kind == null) return List.of();
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean nightLine = Perk.NIGHT_LINE.has(angler);
        // the cap binds the Wrangler just as it binds a plain bite: no ring lands over the cap
        Vec3 at = alive(angler) >= maxAlive(angler) ? null
                : landing(level, angler, line.bobber(), kind, nightLine);
        List<Mob> summoned = at == null ? List.of()
                : spawn(level, angler, kind, at, nightLine ? cfg.nightLineDazeTicks : cfg.horrorDazeTicks);
        if (summoned.isEmpty()) {
            snap(level, angler, line.bobber());
            return List.of();
        }
        haul(level, Vec3.atCenterOf(line.bobber()), at);
        if (nightLine) {
            for (Mob mob : summoned) KillCredit.tag(mob, angler);
            Deeds.add(angler, Perk.NIGHT_LINE, 0, 1);
            // remembers which horror kinds Night-Line has landed
            Deeds.kind(angler, Perk.NIGHT_LINE, 1, kind.id());
            pays(level, angler);
            // The glow goes to every real player in the level and lasts as long as horrors live
            // before sinking.
            if (Honed.has(angler, Perk.NIGHT_LINE)) Glow.send(
                    level.players().stream().filter(p -> !(p instanceof FakePlayer)).toList(),
                    summoned, WRANGLER_GLOW, cfg.horrorDespawnTicks);
        }
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.horror_landed",
                kind.displayName()).withStyle(ChatFormatting.RED));
        return List.of();
    }

    /** Night-Line's reward for a landed horror: angling XP and void fillets. A full inventory
     *  drops the fillets at the angler's feet. */
    private static void pays(ServerLevel level, ServerPlayer angler) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.perksEnabled) return;
        Skills.award(angler, Skill.ANGLING, cfg.nightLineHorrorXp);
        if (cfg.nightLineFillets <= 0) return;
        ItemStack fillets = new ItemStack(ModItems.VOID_FILLET, cfg.nightLineFillets);
        // Fillets the inventory cannot take are dropped with no pickup delay and no motion, so
        // they stay put at the angler's feet.
        if (!angler.getInventory().add(fillets)) {
            ItemEntity fall = new ItemEntity(level, angler.getX(), angler.getY() + 0.2, angler.getZ(), fillets);
            fall.setNoPickUpDelay();
            fall.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            level.addFreshEntity(fall);
        }
    }

    public static @Nullable Vec3 landing(ServerLevel level, ServerPlayer angler, BlockPos bobber, Horror kind,
            boolean nightLine) {
        return landing(level, angler, bobber, kind::box, nightLine);
    }

    /** The spot the horror lands on (null: no room, the line snaps). With Night-Line it first tries
     *  near the block the angler looks at within reach; otherwise it searches around where the line
     *  crosses ground between the bobber and the angler, facing out toward the bobber. */
    public static @Nullable Vec3 landing(ServerLevel level, ServerPlayer angler, BlockPos bobber,
            java.util.function.Function<Vec3, AABB> box, boolean nightLine) {
        Vec3 at = angler.position();
        Vec3 look = angler.getLookAngle();
        Vec3 ahead = new Vec3(look.x, 0, look.z);
        if (nightLine) {
            Vec3 eye = angler.getEyePosition();
            BlockHitResult hit = level.clip(new ClipContext(eye,
                    eye.add(look.scale(SkyblockConfig.get().nightLineReach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, angler));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 baked = Vec3.atBottomCenterOf(hit.getBlockPos().above());
                Vec3 spot = nearest(level, at, ahead, baked, box);
                if (spot != null) return spot;
            }
        }
        Vec3 toward = new Vec3(bobber.getX() + 0.5 - at.x, 0, bobber.getZ() + 0.5 - at.z);
        // When the bobber sits within 0.1 block horizontally of the angler, there is no usable
        // direction, so the look direction is used instead.
        return nearest(level, at, toward.lengthSqr() > 0.01 ? toward : ahead,
                crossing(level, at, bobber), box);
    }

    /** Steps from the bobber toward the angler at the angler's height and returns the first
     *  footing found within four blocks below; the angler's own position if there is none. */
    private static Vec3 crossing(ServerLevel level, Vec3 at, BlockPos bobber) {
        double x0 = bobber.getX() + 0.5;
        double z0 = bobber.getZ() + 0.5;
        double dx = at.x - x0;
        double dz = at.z - z0;
        // Samples are taken every STEP (0.25) blocks. For example, a bobber 5 blocks away gives 20
        // steps and 21 samples, both ends included; at least one step even at zero distance.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / STEP));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos spot = BlockPos.containing(x0 + dx * t, at.y, z0 + dz * t);
            // Each sample looks from the angler's height down to four blocks below and takes the
            // first footing found.
            for (int d = 0; d >= -4; d--) {
                double top = top(level, spot.offset(0, d, 0));
                if (!Double.isNaN(top)) return new Vec3(spot.getX() + 0.5, top, spot.getZ() + 0.5);
            }
        }
        return at;
    }

    /** The free footing closest to the aim point, within range of it, not too close to the angler,
     *  within a step up or three down of the angler's height, and not behind the facing direction. */
    private static @Nullable Vec3 nearest(ServerLevel level, Vec3 at, Vec3 ahead, Vec3 aim,
            java.util.function.Function<Vec3, AABB> box) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int reach = cfg.horrorLandRange;
        double minimum = cfg.horrorLandMin;
        // The aim point is a feet position; 0.5 is taken off so the centre is the block underneath
        // it, the one whose top is the footing.
        BlockPos centre = BlockPos.containing(aim.x, aim.y - 0.5, aim.z);
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // The horizontal search is a disc of radius reach, not a square.
                if (dx * dx + dz * dz > reach * reach) continue;
                // Footings are searched from four below the centre to HEIGHT (3) above; the
                // angler-height filter below narrows this further.
                for (int dy = -4; dy <= HEIGHT; dy++) {
                    BlockPos spot = centre.offset(dx, dy, dz);
                    double top = top(level, spot);
                    if (Double.isNaN(top)) continue;
                    Vec3 feet = new Vec3(spot.getX() + 0.5, top, spot.getZ() + 0.5);
                    double toAngler = Math.hypot(feet.x - at.x, feet.z - at.z);
                    double toAim = feet.distanceTo(aim);
                    if (toAngler < minimum || feet.y - at.y > 1 || at.y - feet.y > HEIGHT
                            || toAim > reach || HorrorRules.behind(feet.x - at.x, feet.z - at.z, ahead.x, ahead.z))
                        continue;
                    // Closeness to the aim dominates; the 0.01 weight on distance from the angler
                    // only breaks near ties toward farther spots.
                    double score = toAim - toAngler * 0.01;
                    // The box collision test is the costly step, so it runs only for a candidate
                    // that would beat the current best.
                    if (score >= bestScore || !fits(level, box.apply(feet))) continue;
                    best = feet;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /** The top of the collision shape at a loaded block, or NaN when it is empty or its top lies
     *  outside the block. */
    private static double top(ServerLevel level, BlockPos feet) {
        if (!level.isLoaded(feet)) return Double.NaN;
        BlockState state = level.getBlockState(feet);
        VoxelShape shape = state.getCollisionShape(level, feet);
        if (shape.isEmpty()) return Double.NaN;
        double top = shape.max(net.minecraft.core.Direction.Axis.Y);
        // Shapes with a top over 1, such as fences at 1.5, are rejected, as are zero-height
        // shapes, so a mob never lands on a post or a flat layer.
        if (top <= 0 || top > 1) return Double.NaN;
        return feet.getY() + top;
    }

    private static boolean fits(ServerLevel level, AABB box) {
        return level.noCollision(box) && !level.containsAnyLiquid(box);
    }

    /** Spawns one horror's group at a chosen spot, facing the angler. */
    static List<Mob> spawn(ServerLevel level, ServerPlayer angler, Horror horror, Vec3 at, int daze) {
        return spawn(level, angler.getUUID(), angler.position(), horror, at, daze);
    }

    /** Spawns the group, tagged as hooked, dazed, persistent and named. Only the first member
     *  carries the horror's loot table; the rest use the swarm loot. */
    private static List<Mob> spawn(ServerLevel level, UUID angler, Vec3 body, Horror horror,
            Vec3 at, int daze) {
        long now = level.getGameTime();
        // One Hooked record, with a single random group id, is shared by every member, which is
        // what lets alive count a whole group once.
        Hooked hooked = new Hooked(angler, horror.id(), UUID.randomUUID(), now, now + daze);
        RandomSource random = level.getRandom();
        // The yaw faces the body position: atan2 gives the angle toward the angler in degrees, and
        // Minecraft yaw is offset by 90 from that. When body equals at, as for brood spawns, the
        // direction is arbitrary.
        float yaw = (float) (Mth.atan2(body.z - at.z, body.x - at.x) * Mth.RAD_TO_DEG) - 90;
        // extra members spread sideways and slightly away from the angler
        Vec3 away = new Vec3(at.x - body.x, 0, at.z - body.z);
        // A zero-length away vector cannot be normalized; brood spawns pass the same point as body
        // and spot, so they fall back to +X.
        away = away.lengthSqr() > 1.0E-6 ? away.normalize() : new Vec3(1, 0, 0);
        Vec3 abreast = new Vec3(-away.z, 0, away.x);
        List<Mob> summoned = new ArrayList<>();
        for (int i = 0; i < horror.count(); i++) {
            Mob mob = horror.type().create(level, EntitySpawnReason.TRIGGERED);
            if (mob == null) continue;
            // A member is displaced up to 0.3 sideways either way and up to 0.3 further away, so a
            // swarm stands clustered on the chosen footing instead of stacked.
            Vec3 stand = horror.count() > 1
                    ? abreast.scale((random.nextDouble() - 0.5) * 0.6).add(away.scale(random.nextDouble() * 0.3))
                    : Vec3.ZERO;
            mob.snapTo(at.x + stand.x, at.y, at.z + stand.z, yaw, 0);
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
            // cube mobs land at size 2; phantoms get their regular spawn setup
            if (mob instanceof AbstractCubeMob cube) cube.setSize(2, true);
            else if (mob instanceof Phantom) ((Phantom) mob).finalizeSpawn(level,
                    level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.TRIGGERED, null);
            mob.setCustomName(horror.memberName());
            mob.setCustomNameVisible(true);
            mob.setPersistenceRequired();
            mob.setCanPickUpLoot(false);
            // no equipment drops; loot comes from the assigned table only
            for (var slot : net.minecraft.world.entity.EquipmentSlot.VALUES) mob.setDropChance(slot, 0);
            ((no.garnera.ultimateskyblock.mixin.horror.MobAccessor) mob)
                    .ultimateskyblock$setLootTable(java.util.Optional.of(
                            i == 0 ? horror.lootTable() : Horror.SWARM_LOOT));
            mob.setAttached(HOOKED, hooked);
            // Slowness and weakness last exactly daze ticks, matching the dazed timestamp so the
            // star particles stop when the effects end.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, daze, DAZE_AMPLIFIER));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, daze, DAZE_AMPLIFIER));
            // Only members the level accepted are tracked and returned; an empty list tells land
            // the line must snap.
            if (level.addFreshEntity(mob)) {
                LOADED.put(mob.getUUID(), mob);
                summoned.add(mob);
            }
        }
        return summoned;
    }

    /** Angler id for brood horrors, which belong to no one. */
    private static final UUID NOBODY = new UUID(0, 0);
    private static final int BROOD_REACH = 3;
    private static final double BROOD_APART = 1.5;

    /** Spawns {@code n} overworld horrors around a position, with no angler. */
    public static List<Mob> brood(ServerLevel level, BlockPos coffin, int n, int daze) {
        return brood(level, coffin, n, daze, new ArrayList<>());
    }

    /** As above, keeping clear of spots already taken; each chosen spot is added to the list. */
    public static List<Mob> brood(ServerLevel level, BlockPos coffin, int n, int daze, List<Vec3> spread) {
        List<Mob> mobs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Horror horror = Horror.pick(Level.OVERWORLD, level.getRandom());
            if (horror == null) continue;
            Vec3 spot = broodSpot(level, coffin, horror, spread);
            // The chosen spot is recorded even when it is the fallback, so later members keep
            // BROOD_APART (1.5) away from it.
            spread.add(spot);
            mobs.addAll(spawn(level, NOBODY, spot, horror, spot, daze));
        }
        return mobs;
    }

    /** The nearest free footing around the position, apart from taken spots and from non-spectator
     *  players; the position itself when none fits. */
    private static Vec3 broodSpot(ServerLevel level, BlockPos coffin, Horror horror, List<Vec3> spread) {
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -BROOD_REACH; dx <= BROOD_REACH; dx++) {
            for (int dz = -BROOD_REACH; dz <= BROOD_REACH; dz++) {
                // Brood footings are sought one block below the given position, a layer at a time,
                // not across heights.
                BlockPos spot = coffin.offset(dx, -1, dz);
                double top = top(level, spot);
                if (Double.isNaN(top)) continue;
                Vec3 feet = new Vec3(spot.getX() + 0.5, top, spot.getZ() + 0.5);
                double score = dx * dx + dz * dz;
                if (score >= bestScore || !fits(level, horror.box(feet))) continue;
                // Spacing is checked against every earlier spot in the list, including ones from
                // earlier calls that shared it.
                if (spread.stream().anyMatch(other -> other.distanceTo(feet) < BROOD_APART)) continue;
                // not on top of a player
                if (level.players().stream().anyMatch(p -> !p.isSpectator()
                        && Math.hypot(p.getX() - feet.x, p.getZ() - feet.z) < BROOD_APART
                        && Math.abs(p.getY() - feet.y) < 2)) continue;
                best = feet;
                bestScore = score;
            }
        }
        // With no free footing, the brood stands at the bottom centre of the position itself, even
        // if occupied.
        return best != null ? best : Vec3.atBottomCenterOf(coffin);
    }

    /** Signals along the line from the bobber to the landing spot, then a poof and the landing sound. */
    public static void haul(ServerLevel level, Vec3 bobber, Vec3 at) {
        // Thirteen evenly spaced signals run from the bobber to the landing spot, both ends
        // included.
        for (int i = 0; i <= 12; i++) {
            Vec3 p = bobber.lerp(at, i / 12.0);
            Signals.emit(level, BlockPos.containing(p.x, p.y + 0.5, p.z), Signals.Tier.MINOR,
                    Signals.cue("horror.haul"));
        }
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.3, at.z, 8, 0.3, 0.2, 0.3, 0.02);
        level.playSound(null, at.x, at.y, at.z, LANDS, SoundSource.HOSTILE, 1, 0.9f);
    }

    /** The line snaps: cut sounds at both ends, a poof at the bobber and a message to the angler. */
    public static void snap(ServerLevel level, ServerPlayer angler, BlockPos bobber) {
        level.playSound(null, bobber, FishingSounds.LINE_CUT, SoundSource.NEUTRAL, 1, 0.7f);
        level.playSound(null, angler.blockPosition(), FishingSounds.LINE_CUT, SoundSource.NEUTRAL, 0.7f, 0.7f);
        level.sendParticles(ParticleTypes.POOF, bobber.getX() + 0.5, bobber.getY() + 0.5, bobber.getZ() + 0.5,
                6, 0.2, 0.2, 0.2, 0.02);
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.horror_snapped")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void tick(MinecraftServer server) {
        if (LOADED.isEmpty()) return;
        long now = server.overworld().getGameTime();
        int despawn = SkyblockConfig.get().horrorDespawnTicks;
        List<Mob> sinking = new ArrayList<>();
        var it = LOADED.values().iterator();
        while (it.hasNext()) {
            Mob mob = it.next();
            Hooked hooked = mob.getAttached(HOOKED);
            // Mobs that were removed or lost their attachment drop out of the map here, since the
            // unload event may not cover every removal path.
            if (mob.isRemoved() || hooked == null) {
                // The tick's own iterator removes entries directly; mobs due to sink are only
                // collected here and discarded after the loop, so the map is not changed while it
                // is being iterated.
                it.remove();
                continue;
            }
            // Dead but not yet removed mobs are skipped without being dropped, so a death
            // animation is not cut short by a sink.
            if (!mob.isAlive()) continue;
            if (!(mob.level() instanceof ServerLevel level)) continue;
            // Despawn age is measured on the overworld clock, the same clock that stamped landed
            // in spawn, so a horror in another dimension still ages in step.
            if (now - hooked.landed() >= despawn) {
                sinking.add(mob);
                continue;
            }
            // Adding the entity id staggers the mote pulse across mobs, so a group does not flash
            // all on the same tick; each mob still pulses once every MOTE_TICKS ticks.
            if ((now + mob.getId()) % MOTE_TICKS == 0) {
                level.sendParticles(RED, mob.getX(), mob.getY(0.5), mob.getZ(), 2,
                        mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0);
                Signals.emit(level, BlockPos.containing(mob.getX(), mob.getY(0.3), mob.getZ()),
                        Signals.Tier.MINOR, Signals.cue("horror.mote"));
            }
            if (now < hooked.dazed() && now % STAR_TICKS == 0) {
                for (int k = 0; k < 2; k++) {
                    // Two stars half a turn apart circle the head; the angle advances 0.5 radian
                    // per tick, so at STAR_TICKS = 4 each shown frame moves them 2 radians.
                    double a = now * 0.5 + k * Math.PI;
                    level.sendParticles(STAR, mob.getX() + Math.cos(a) * 0.35,
                            mob.getY() + mob.getBbHeight() + 0.25, mob.getZ() + Math.sin(a) * 0.35, 1, 0, 0, 0, 0);
                }
            }
        }
        for (Mob mob : sinking) sink(mob);
    }

    private static void sink(Mob mob) {
        if (mob.level() instanceof ServerLevel level) {
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SINKS, SoundSource.HOSTILE, 1, 0.7f);
            Signals.emit(level, mob.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("horror.sink"));
        }
        mob.discard();
    }

    /** How many of this angler's hooked groups are still alive; a group counts once. */
    public static int alive(ServerPlayer angler) {
        java.util.Set<UUID> groups = new java.util.HashSet<>();
        for (Mob mob : LOADED.values()) {
            Hooked hooked = mob.getAttached(HOOKED);
            // The alive and removed checks match tick, so a dying group stops counting toward the
            // cap at once.
            if (hooked != null && mob.isAlive() && !mob.isRemoved() && hooked.angler().equals(angler.getUUID()))
                groups.add(hooked.group());
        }
        return groups.size();
    }

    public static boolean hooked(net.minecraft.world.entity.Entity entity) {
        return entity.hasAttached(HOOKED);
    }

    public static @Nullable Hooked of(net.minecraft.world.entity.Entity entity) {
        return entity.getAttached(HOOKED);
    }

    public static boolean dazed(net.minecraft.world.entity.Entity entity) {
        Hooked hooked = entity.getAttached(HOOKED);
        // This compares against the mob's own level time, while landed is stamped from the spawn
        // level's time.
        return hooked != null && entity.level().getGameTime() < hooked.dazed();
    }
}
