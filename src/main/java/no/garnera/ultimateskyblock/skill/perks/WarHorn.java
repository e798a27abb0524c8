package no.garnera.ultimateskyblock.skill.perks;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Slaying perk "War Horn": blowing a goat horn or the war horn at night starts a call.
 *
 * <p>Until the night ends, hostile mobs spawn every so many ticks around the blow site, at least
 * {@code warHornSpawnDistance} blocks from any player and up to {@code warHornRadius} out. The pack
 * is drawn from the naturally spawning monsters at each spot, limited to {@link #SWARM}; only mobs
 * spawned this way carry the {@link #TAG}. A call made while holding a naming item limits the pack
 * to the mobs that item names. A horn can be blown once per night.
 *
 * @see SlayingPerks
 */
public final class WarHorn {

    /** Marks mobs (and their riders) spawned by a horn call. */
    public static final String TAG = "ultimateskyblock.horn_called";

    /** The mob types a horn call may spawn. */
    public static final Set<EntityType<?>> SWARM = Set.of(
            EntityTypes.ZOMBIE,
            EntityTypes.HUSK,
            EntityTypes.SKELETON,
            EntityTypes.STRAY,
            EntityTypes.BOGGED,
            EntityTypes.SPIDER,
            EntityTypes.CREEPER
    );

    /** The night window - dusk through dawn on the overworld clock. */
    private static final long DUSK = 13_000L;
    private static final long DAWN = 23_000L;
    private static final long DAY = 24_000L;

    /** Tries to find a spawn spot before this tick's spawn gives up. */
    private static final int TRIES = 12;
    private static final int NIGHT_DEED_KILLS = 20;

    private WarHorn() {}

    public static void register() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            ItemStack held = player.getItemInHand(hand);
            if (player instanceof ServerPlayer serverPlayer
                    && held.is(Items.GOAT_HORN) && !player.getCooldowns().isOnCooldown(held)
                    && calls(serverPlayer)
            ) blow(serverPlayer, false);
            // PASS lets the goat horn play and go on cooldown as usual, and the cooldown check
            // above keeps it from calling again while it is cooling.
            return InteractionResult.PASS; // the vanilla horn use still goes ahead
        });

        ServerTickEvents.END_SERVER_TICK.register(WarHorn::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register(WarHorn::afterDeath);
    }

    // -- Night ------------------------------------------------------------------------------

    /**
     * The number of the night the level is in, counted from its dusk, or -1 by day and in
     * dimensions with fixed time.
     */
    public static long night(ServerLevel level) {
        // Nether and End have no clock to read, so a call can only ever begin in a dimension with
        // a day cycle.
        if (level.dimensionType().hasFixedTime()) return -1L;

        long time = level.getOverworldClockTime();
        // floorMod keeps the time of day within 0 to 23,999 even if the clock runs negative.
        long ofDay = Math.floorMod(time, DAY);

        // The night number counts from dusk, so the hours after midnight share the number of the
        // evening before. Example: time 37,000 is 13,000 of the second day, giving
        // floorDiv(24,000, 24,000) = 1.
        return ofDay >= DUSK && ofDay < DAWN ? Math.floorDiv(time - DUSK, DAY) : -1L;
    }

    /** May this player call at all - earning skills and Slaying at or above {@code warHornLevel}? */
    public static boolean calls(ServerPlayer player) {
        return Skills.earning(player)
                && Skills.level(player, Skill.SLAYING) >= SkyblockConfig.get().warHornLevel;
    }

    /** Is a call running in this dimension? */
    public static boolean calling(ServerLevel level) {
        SlayingState.Call call = SlayingState.get(level.getServer()).call();

        return call != null && call.dimension().equals(level.dimension());
    }

    // -- Blow -------------------------------------------------------------------------------

    /**
     * Blow the horn. Returns whether a call was started. When the player lacks the Slaying level,
     * they are told why only if {@code warHorn} is set.
     */
    public static boolean blow(ServerPlayer player, boolean warHorn) {
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server) || player instanceof FakePlayer) return false;

        if (!calls(player)) {
            if (warHorn) Overlay.send(player, Component.translatable(
                    "message.ultimateskyblock.horn_perk", SkyblockConfig.get().warHornLevel
            ).withStyle(ChatFormatting.GRAY));
            return false;
        }

        ServerLevel level = player.level();
        long night = night(level);
        SlayingState state = SlayingState.get(server);

        if (night < 0L) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.horn_day")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        // Only one night is stored for the whole server, so a horn blown anywhere uses up that
        // night for everyone.
        if (state.hornNight() == night) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.horn_again")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        String called = called(player); // the naming item's id, or "" for a plain call
        // The new call takes the place of any call still running, with kills at zero and not yet
        // died.
        state.setCall(new SlayingState.Call(level.dimension(), player.blockPosition(), night, player.getUUID(), 0, false, called));

        Component line = called.isEmpty()
                ? Component.translatable("moment.ultimateskyblock.horn_blown", player.getDisplayName())
                : Component.translatable("moment.ultimateskyblock.horn_named", player.getDisplayName(),
                        Component.translatable("message.ultimateskyblock.horn_called."
                                + Identifier.parse(called).getPath()));
        MomentPayload.broadcast(server, MomentPayload.Rarity.COMMON, line.copy().withStyle(ChatFormatting.RED));

        SlayingPerks.syncAll(server);

        return true;
    }

    /**
     * The id of the naming item the player holds - off-hand first, then main hand - or {@code ""}
     * for a plain call or when Slaying is below {@code warHornNameLevel}.
     */
    private static String called(ServerPlayer player) {
        if (Skills.level(player, Skill.SLAYING) < SkyblockConfig.get().warHornNameLevel) return "";

        for (InteractionHand hand : new InteractionHand[] { InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND }) {
            String id = BuiltInRegistries.ITEM.getKey(player.getItemInHand(hand).getItem()).toString();
            if (SlayingRules.calledBy(id) != null) return id;
        }

        return "";
    }

    // -- Spawning ---------------------------------------------------------------------------

    /** Ends the call once its night is over; otherwise spawns around the site every few ticks. */
    private static void tick(MinecraftServer server) {
        SlayingState state = SlayingState.get(server);
        SlayingState.Call call = state.call();
        if (call == null) return;

        ServerLevel level = server.getLevel(call.dimension());
        // An unloaded dimension or a new night number (day, or a later night) ends the call. The
        // first tick after dawn does it, even with no one nearby.
        if (level == null || night(level) != call.night()) {
            end(server, state, call);
            return;
        }

        SkyblockConfig cfg = SkyblockConfig.get();
        // Math.max keeps a zero or negative spawn interval from dividing by zero, so such a
        // setting spawns on every tick.
        if (server.getTickCount() % Math.max(1, cfg.warHornSpawnTicks) == 0) spawn(level, call.centre(), call.called());
    }

    /** Clears the running call. */
    private static void end(MinecraftServer server, SlayingState state, SlayingState.Call call) {
        state.setCall(null);

        // The lookup result is not used.
        server.getPlayerList().getPlayer(call.blower());

        SlayingPerks.syncAll(server);
    }

    // -- Mob --------------------------------------------------------------------------------

    /** A plain call's spawn. */
    public static @Nullable Mob spawn(ServerLevel level, BlockPos centre) {
        return spawn(level, centre, "");
    }

    /**
     * Spawns one called mob around the site, or nothing when the cap is reached or no spot works.
     * A non-empty {@code name} limits the mob to what that naming item calls.
     */
    public static @Nullable Mob spawn(ServerLevel level, BlockPos centre, String name) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int radius = cfg.warHornRadius;

        List<Mob> called = level.getEntitiesOfClass(Mob.class, new AABB(centre).inflate(radius),
                mob -> mob.isAlive() && mob.entityTags().contains(TAG));
        // The cap counts only living tagged mobs inside the call's box, so mobs that wander out of
        // it free up room.
        if (called.size() >= cfg.warHornCap) return null;

        RandomSource random = level.getRandom();
        // The distance is squared so it can be compared with distanceToSqr with no square root.
        double near = (double) cfg.warHornSpawnDistance * cfg.warHornSpawnDistance;

        for (int i = 0; i < TRIES; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads tries evenly over the disc's area rather than crowding the
            // centre. With radius 32, half the tries land beyond about 22.6 blocks.
            double distance = Math.sqrt(random.nextDouble()) * radius; // uniform over the disc's area
            int x = centre.getX() + (int) Math.floor(Math.cos(angle) * distance);
            int z = centre.getZ() + (int) Math.floor(Math.sin(angle) * distance);
            BlockPos column = new BlockPos(x, centre.getY(), z);

            // Only loaded chunks that allow entity spawning.
            if (!level.isLoaded(column) || !level.canSpawnEntitiesInChunk(ChunkPos.containing(column))) continue;

            // Spawn on the surface, within radius of the site's height.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Skips empty columns and surfaces more than radius above or below the site.
            if (top <= level.getMinY() || Math.abs(top - centre.getY()) > radius) continue;

            BlockPos pos = new BlockPos(x, top, z);
            // The -1 range means no limit, so the nearest player in the dimension is found, not
            // just one nearby.
            Player nearest = level.getNearestPlayer(x + 0.5, top, z + 0.5, -1, false);

            // A spot closer than the spawn distance to any player is passed over, but a dimension
            // with no players puts no limit on it.
            if (nearest != null && nearest.distanceToSqr(x + 0.5, top, z + 0.5) < near) continue;

            // A naming item that is not (or no longer) known gives null, which here means the pack
            // is not limited at all.
            Mob mob = create(level, pos, random, name.isEmpty() ? null : SlayingRules.calledBy(name));
            if (mob != null) return mob;
        }

        return null;
    }

    /**
     * Picks a monster that naturally spawns at {@code pos}, limited to {@link #SWARM} and, when
     * {@code named} is set, to those entity ids; spawns it tagged with {@link #TAG}. Returns null
     * when nothing fits or the spot won't take it.
     */
    private static @Nullable Mob create(
            ServerLevel level, BlockPos pos, RandomSource random, @Nullable Set<String> named
    ) {
        WeightedList<MobSpawnSettings.SpawnerData> mobs = level.getChunkSource().getGenerator().getMobsAt(
                level, level.structureManager(), MobCategory.MONSTER, pos
        );

        WeightedList.Builder<MobSpawnSettings.SpawnerData> swarm = WeightedList.builder();
        for (Weighted<MobSpawnSettings.SpawnerData> entry : mobs.unwrap()) {
            EntityType<?> type = entry.value().type();
            if (!SWARM.contains(type)) continue;
            // Naming items list entity ids as strings, so the type's registry key is turned into
            // one to compare.
            if (named != null && !named.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString())) continue;
            swarm.add(entry.value(), entry.weight());
        }

        Optional<MobSpawnSettings.SpawnerData> pick = swarm.build().getRandom(random);
        if (pick.isEmpty()) return null;
        EntityType<?> type = pick.get().type();

        // The same placement, spawn-rule and collision checks as natural spawning, run once for
        // the mob type before one is built.
        if (!SpawnPlacements.isSpawnPositionOk(type, level, pos)
                || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, random)
                || !level.noCollision(type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) return null;

        if (!(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return null;

        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360f, 0f);
        // These checks need a built mob at its spot, which is why they come after snapTo. A mob
        // that fails them is never added to the level.
        if (!mob.checkSpawnRules(level, EntitySpawnReason.NATURAL) || !mob.checkSpawnObstruction(level)) return null;

        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.NATURAL, null);
        // The tag goes on before the mob joins the level, so the cap and kill counting find it
        // from its first tick.
        mob.addTag(TAG);

        // Riders are tagged too.
        for (Entity part : mob.getIndirectPassengers()) part.addTag(TAG);

        level.addFreshEntityWithPassengers(mob);

        return mob;
    }

    /** Was this entity spawned by a horn call? */
    public static boolean called(@Nullable Entity entity) {
        return entity != null && entity.entityTags().contains(TAG);
    }

    // -- Outcome ----------------------------------------------------------------------------

    /**
     * A player's death marks the running call as died; a called mob killed by a player counts as
     * a kill for the call in its dimension.
     */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        SlayingState state = SlayingState.get(level.getServer());
        SlayingState.Call call = state.call();

        if (entity instanceof ServerPlayer player) {
            // Only the first real player death marks the call. Any death in any dimension counts,
            // and later deaths change nothing.
            if (call != null && !(player instanceof FakePlayer) && !call.died()) {
                state.setCall(call.with(call.kills(), true));
            }

            return;
        }

        if (!entity.entityTags().contains(TAG)) return;

        // The last player to hurt it, else whoever the kill is credited to.
        Player lastHurt = entity.getLastHurtByPlayer();
        ServerPlayer player = lastHurt instanceof ServerPlayer serverPlayer
                ? serverPlayer
                : KillCredit.killer(entity);

        if (player == null || player instanceof FakePlayer) return;
        // Kills of called mobs in other dimensions, or after the call ended, are not counted.
        if (call == null || !call.dimension().equals(level.dimension())) return;

        state.setCall(call.with(call.kills() + 1, call.died()));
    }

    // -- Queries ----------------------------------------------------------------------------

    /** The running call's blower, or null when no call is running. */
    public static @Nullable UUID blower(MinecraftServer server) {
        SlayingState.Call call = SlayingState.get(server).call();
        return call == null ? null : call.blower();
    }

}
