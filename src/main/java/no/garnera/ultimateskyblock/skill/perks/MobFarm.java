/*
 * Credits perk-holding players for monster deaths and spawns monsters near players who have the
 * lure perk. claim and gather each take one dying mob and its damage source, and both use nearest
 * to pick the closest eligible perk holder. claim tags the mob and records a player hit, and
 * claimed reads that tag back. tick runs after every server tick and calls lure for each lure
 * holder on a per-player interval. lure checks the hostile cap, then tries random columns, using
 * floor to find a spawn spot, until one pack spawns.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

public final class MobFarm {

    /**
     * Entity tag that claim adds to a credited mob; claimed only tests for its presence.
     */
    public static final String TRAPPED = "ultimateskyblock.trapped";

    // Columns tried per lure, and the margin beyond the lure radius in which
    // hostiles already present count toward the cap.
    private static final int LURE_COLUMNS = 16;
    /**
     * Example: with a minimum of 24 and a maximum of 32, far is 32 and hostiles are counted in the
     * player's box grown by 48 blocks.
     */
    private static final int PACK_SPREAD = 16;

    private MobFarm() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(MobFarm::tick);
    }

    /**
     * Returns the eligible perk holder with the smallest squared distance, or null. A negative
     * reach excludes that player. Because the comparison uses >=, the first player in level order
     * wins a tie.
     */
    private static @Nullable ServerPlayer nearest(ServerLevel level, LivingEntity entity, boolean voided,
            Perk perk, ToDoubleFunction<ServerPlayer> range) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || !Skills.earning(player) || !perk.has(player)) {
                continue;
            }
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            // For void deaths only the horizontal gap counts, so a mob fallen far below still
            // measures by its column.
            double distance = voided ? dx * dx + dz * dz : player.distanceToSqr(entity);
            double reach = range.applyAsDouble(player);
            // Reach is squared to match the squared distance: with reach 8, a player 6 blocks away
            // gives 36, which is within 64 and is accepted.
            if (reach < 0 || distance > reach * reach || distance >= bestDistance) {
                continue;
            }
            best = player;
            bestDistance = distance;
        }
        return best;
    }

    /** Credits the nearest trapper with a monster killed by a trap and hit by no player. */
    public static void claim(ServerLevel level, LivingEntity entity, DamageSource source) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Bails if a player hurt the mob, a killer is already recorded, or anyone contributed
        // within cfg.trapperHitTicks. Only kills from trap damage on non-hollow monsters are
        // credited.
        if (!Skills.active(level.getServer()) || !SlayingPerks.monster(entity) || Elites.hollow(entity)
                || !SlayingPerks.trap(source) || entity.getLastHurtByPlayer() != null
                || KillCredit.killerId(entity) != null
                || !KillCredit.contributors(entity, cfg.trapperHitTicks).isEmpty()) {
            return;
        }
        ServerPlayer trapper = nearest(level, entity,
                source.is(DamageTypes.FELL_OUT_OF_WORLD), Perk.TRAPPER, SlayingPerks::trapperRange);
        if (trapper == null) {
            return;
        }
        // Stands in for a player hit, so the kill counts as the trapper's.
        entity.setLastHurtByPlayer(trapper, 100);
        entity.addTag(TRAPPED);
        // Records one kill, then the entity type id (such as minecraft:zombie) as the kind.
        Deeds.add(trapper, Perk.TRAPPER, 0, 1);
        Deeds.kind(trapper, Perk.TRAPPER, 1, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    /** Whether a trapper was credited with this mob's death. */
    public static boolean claimed(LivingEntity entity) {
        // True only after claim has tagged this entity.
        return entity.entityTags().contains(TRAPPED);
    }

    /** Blocks within which a gatherer collects spilled mob drops. */
    public static double gatherRange(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Honed gatherers use the separate honed range from the config.
        return Honed.has(player, Perk.GATHER) ? cfg.gatherHonedRange : cfg.gatherRange;
    }

    /** What {@link #moveDrops} moved. */
    public record Moved(int stacks, int items, boolean orbs) {
    }

    /** Moves the mob's freshly spilled drops and orbs to the target and reports what moved. */
    public static Moved moveDrops(ServerLevel level, LivingEntity entity, ServerPlayer target) {
        // Only entities with tickCount 0 inside the mob's box grown by 1.5 blocks are taken, so
        // older drops lying nearby stay put.
        AABB spilled = entity.getBoundingBox().inflate(1.5);
        int stacks = 0;
        int items = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, spilled,
                item -> item.tickCount == 0 && item.isAlive())) {
            // Lands 0.3 above the target's feet with velocity cleared, and pickup delay is removed
            // so the drop can be collected at once.
            item.teleportTo(target.getX(), target.getY() + 0.3, target.getZ());
            item.setDeltaMovement(Vec3.ZERO);
            item.setNoPickUpDelay();
            stacks++;
            // Example: spilled stacks of 3 and 1 give stacks 2 and items 4.
            items += item.getItem().getCount();
        }
        boolean orbs = false;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, spilled,
                orb -> orb.tickCount == 0 && orb.isAlive())) {
            orb.teleportTo(target.getX(), target.getY() + 0.3, target.getZ());
            orb.setDeltaMovement(Vec3.ZERO);
            orbs = true;
        }
        return new Moved(stacks, items, orbs);
    }

    /**
     * Moves the mob's freshly spilled drops into the nearest gatherer's inventory and its
     * orbs to the gatherer; what does not fit is dropped at the gatherer's feet.
     */
    public static void gather(ServerLevel level, LivingEntity entity, DamageSource source) {
        if (!Skills.active(level.getServer()) || !SlayingPerks.monster(entity)) {
            return;
        }
        // Void kills reach only honed gatherers, measured horizontally.
        boolean voided = source.is(DamageTypes.FELL_OUT_OF_WORLD);
        // Returning -1 for an unhoned player on a void kill makes nearest skip them.
        ServerPlayer gatherer = nearest(level, entity, voided, Perk.GATHER, player ->
                voided && !Honed.has(player, Perk.GATHER) ? -1 : gatherRange(player));
        if (gatherer == null) {
            return;
        }
        AABB spilled = entity.getBoundingBox().inflate(1.5);
        int items = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, spilled,
                item -> item.tickCount == 0 && item.isAlive())) {
            int count = item.getItem().getCount();
            // The copy goes into Inventory.add, which shrinks the stack it is given to what did
            // not fit. The item entity's own stack stays intact until the outcome is known.
            ItemStack rest = item.getItem().copy();
            gatherer.getInventory().add(rest);
            // Example: a stack of 10 where 7 fit adds 7 here, and the else branch adds the
            // remaining 3, so items counts the whole stack.
            items += count - rest.getCount();
            if (rest.isEmpty()) {
                item.discard();
            } else {
                // What does not fit stays a dropped item, moved to the gatherer.
                item.setItem(rest);
                item.teleportTo(gatherer.getX(), gatherer.getY() + 0.3, gatherer.getZ());
                item.setDeltaMovement(Vec3.ZERO);
                item.setNoPickUpDelay();
                items += rest.getCount();
            }
        }
        boolean orbs = false;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, spilled,
                orb -> orb.tickCount == 0 && orb.isAlive())) {
            orb.teleportTo(gatherer.getX(), gatherer.getY() + 0.3, gatherer.getZ());
            orb.setDeltaMovement(Vec3.ZERO);
            orbs = true;
        }
        // The cue and deeds fire only if something moved; the deed count includes the overflow
        // dropped at the gatherer's feet.
        if (items > 0 || orbs) {
            Signals.emit(level, entity.blockPosition(), Signals.Tier.MINOR, Signals.cue("farm.output"));
            Deeds.add(gatherer, Perk.GATHER, 0, items);
            Deeds.kind(gatherer, Perk.GATHER, 1,
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        }
    }

    private static void tick(MinecraftServer server) {
        if (!Skills.active(server)) {
            return;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator() || !Skills.earning(player)
                    || !Perk.LURE.has(player)) {
                continue;
            }
            boolean honed = Honed.has(player, Perk.LURE);
            // Clamped to at least 1 so a zero config value cannot cause modulo by zero.
            int every = Math.max(1, honed ? cfg.lureHonedTicks : cfg.lureTicks);
            // Adding the player id staggers players across ticks. With every 100, player id 7
            // lures when the tick count ends in 93.
            if ((server.getTickCount() + player.getId()) % every != 0) {
                continue;
            }
            lure(player.level(), player, honed ? cfg.lureHonedCap : cfg.lureCap);
        }
    }

    /** Spawns a pack of monsters around the player unless the cap is already met; returns how many spawned. */
    public static int lure(ServerLevel level, ServerPlayer player, int cap) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!level.getGameRules().get(GameRules.SPAWN_MOBS)
                || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) {
            return 0;
        }
        // No lure while enough hostiles are already nearby.
        int far = Math.max(cfg.lureMinDistance + 1, cfg.lureMaxDistance);
        // Counts live Enemy mobs of any origin, not only lured ones; a cap of 0 blocks every lure.
        if (level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(far + PACK_SPREAD),
                mob -> mob instanceof Enemy && mob.isAlive()).size() >= cap) {
            return 0;
        }
        RandomSource random = level.getRandom();
        for (int tries = 0; tries < LURE_COLUMNS; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The spawn distance is uniform between lureMinDistance and far.
            double distance = cfg.lureMinDistance + random.nextDouble()
                    * (far - cfg.lureMinDistance);
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            // The vertical search stays within far blocks above or below the player's block
            // height.
            BlockPos floor = floor(level, x, z, player.getBlockY() - far, player.getBlockY() + far, random);
            if (floor == null) {
                continue;
            }
            // Natural spawning picks the kind and spawns the pack at the spot.
            List<Mob> came = new ArrayList<>();
            NaturalSpawner.spawnCategoryForPosition(MobCategory.MONSTER, level, level.getChunk(floor),
                    floor, (type, lvl, pos, chunk) -> true, (mob, chunk) -> came.add(mob));
            if (!came.isEmpty()) {
                Deeds.add(player, Perk.LURE, 0, came.size());
                // Only the first mob's type is recorded as the kind, and the method returns on the
                // first column that yields a pack.
                Deeds.kind(player, Perk.LURE, 1,
                        BuiltInRegistries.ENTITY_TYPE.getKey(came.getFirst().getType()).toString());
                return came.size();
            }
        }
        // Reached when none of the LURE_COLUMNS tries produced a spot that spawned anything.
        return 0;
    }

    /** A random fluid-free air spot over a sturdy floor in the column, or null if none or the chunk is not loaded. */
    private static @Nullable BlockPos floor(ServerLevel level, int x, int z, int low, int high, RandomSource random) {
        // Skips columns in unloaded chunks instead of forcing them to load.
        if (!level.hasChunkAt(new BlockPos(x, level.getMinY(), z))) {
            return null;
        }
        List<BlockPos> spots = new ArrayList<>();
        // The bottom stays one above the world minimum so that the block below each candidate is
        // still inside the world.
        int bottom = Math.max(level.getMinY() + 1, low);
        int top = Math.min(level.getMaxY() - 1, high);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = bottom; y <= top; y++) {
            at.set(x, y, z);
            BlockState here = level.getBlockState(at);
            // A spot must be air with no fluid, such as water or lava, in it.
            if (!here.isAir() || !level.getFluidState(at).isEmpty()) {
                continue;
            }
            BlockPos below = at.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                spots.add(at.immutable());
            }
        }
        // Picks one qualifying height uniformly, so stacked floors in one column share the chance
        // evenly.
        return spots.isEmpty() ? null : spots.get(random.nextInt(spots.size()));
    }
}
