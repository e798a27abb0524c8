package no.garnera.ultimateskyblock.skill.perks.farming;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * Herdsman, Rancher and Drover perks: group feeding and shearing, herding with edge guards, hive lifting and
 * villager leading.
 */

public final class Herding {

    /** Marks a baby a Herdsman fed, so that it grows faster. */
    public static final net.fabricmc.fabric.api.attachment.v1.AttachmentType<Boolean> HERDED =
        net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.create(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "herded"),
            builder -> builder.persistent(com.mojang.serialization.Codec.BOOL));

    /** The player who carried an animal; breeding it earns that player a Rancher deed. */
    public static final net.fabricmc.fabric.api.attachment.v1.AttachmentType<java.util.UUID> CARRIED =
        net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.create(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "carried"),
            builder -> builder.persistent(net.minecraft.core.UUIDUtil.CODEC));

    /** Marks a villager a Drover leashed, with that player's id. */
    public static final net.fabricmc.fabric.api.attachment.v1.AttachmentType<java.util.UUID> DROVER_LED =
        net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.create(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "drover_led"),
            builder -> builder.persistent(net.minecraft.core.UUIDUtil.CODEC));

    /** The farm stock that the Rancher's tempt range and hoe herding apply to. */
    private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> FARM_ANIMALS = java.util.Set.of(
        net.minecraft.world.entity.EntityTypes.COW, net.minecraft.world.entity.EntityTypes.MOOSHROOM,
        net.minecraft.world.entity.EntityTypes.SHEEP, net.minecraft.world.entity.EntityTypes.PIG,
        net.minecraft.world.entity.EntityTypes.CHICKEN, net.minecraft.world.entity.EntityTypes.RABBIT,
        net.minecraft.world.entity.EntityTypes.GOAT);

    /** How long a Rancher's edge guard lasts after the animal last followed the hoe. */
    private static final int GRAB_WINDOW = 40;

    private record Guard(java.util.UUID by, long until) {}

    /**
     * Weak keys so unloaded or dead mobs drop out without explicit removal.
     */
    private static final java.util.Map<net.minecraft.world.entity.Mob, Guard> GRAB = new java.util.WeakHashMap<>();
    /**
     * Whether each herded animal was last seen away from home; null until first seen.
     */
    private static final java.util.Map<net.minecraft.world.entity.Mob, Boolean> AWAY = new java.util.WeakHashMap<>();
    /** Each drover-led villager's last sampled position, for measuring the distance it walks over the void. */
    private static final java.util.Map<net.minecraft.world.entity.Mob, net.minecraft.world.phys.Vec3> LAST =
        new java.util.WeakHashMap<>();
    /**
     * Total distance each led villager has walked over the void, in blocks.
     */
    private static final java.util.Map<net.minecraft.world.entity.Mob, Double> BRIDGED =
        new java.util.WeakHashMap<>();

    private Herding() {}

    /** Hooks entity use, the server tick and cleanup on server stop. */
    
    public static void register() {
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register(Herding::useEntity);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(Herding::tick);

        // Drop guards and trackers when the server stops.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            GRAB.clear();
            AWAY.clear();
            LAST.clear();
            BRIDGED.clear();
        });
    }

    /** Critter sacking, drover leading and Herdsman shearing and feeding on entity use. */
    private static net.minecraft.world.InteractionResult useEntity(net.minecraft.world.entity.player.Player p,
                                                                   net.minecraft.world.level.Level world, net.minecraft.world.InteractionHand hand,
                                                                   net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.@Nullable EntityHitResult hit) {
        if (!(p instanceof ServerPlayer sp) || !(world instanceof ServerLevel sl)) return net.minecraft.world.InteractionResult.PASS;
        if (sp instanceof net.fabricmc.fabric.api.entity.FakePlayer) return net.minecraft.world.InteractionResult.PASS;
        if (sp.isSpectator() || !Skills.active(sl.getServer())) return net.minecraft.world.InteractionResult.PASS;
        var held = sp.getItemInHand(hand);
        // Sneaking with an empty main hand sacks a fitting animal (see CritterSackItem).
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && held.isEmpty() && sp.isShiftKeyDown()
                && entity instanceof net.minecraft.world.entity.animal.Animal staying
                && CritterSackItem.fits(staying, sp) && CritterSackItem.sacker(sp)) {
            // A sack that fails passes, so vanilla handling still runs.
            return CritterSackItem.sack(sp, staying) ? net.minecraft.world.InteractionResult.SUCCESS
                                                     : net.minecraft.world.InteractionResult.PASS;
        }
        // A Drover leashes villagers.
        if (held.is(net.minecraft.world.item.Items.LEAD) && entity instanceof Villager v && Perk.DROVER.has(sp))
            return lead(sp, v, held);
        // Sneaking with shears leaves just the vanilla single shear.
        if (held.is(net.minecraft.world.item.Items.SHEARS) && entity instanceof Sheep s
                && !sp.isShiftKeyDown() && Perk.HERDSMAN.has(sp)) shearAround(sp, sl, s, held, hand);
        // Herdsman group-feeding with the held food.
        else if (entity instanceof Animal animal && herdable(animal) && animal.isFood(held) && Perk.HERDSMAN.has(sp)) feedAround(sp, sl, animal, held);
        // PASS even after group work, so vanilla still feeds or shears the aimed animal itself.
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Wider tempt range for farm animals while skills are active. */
    public static double temptRange(net.minecraft.world.entity.Mob self, double vanilla) {
        if (!FARM_ANIMALS.contains(self.getType()) || !(self.level() instanceof ServerLevel sl)) return vanilla;
        return Skills.active(sl.getServer()) ? Math.max(vanilla, no.garnera.ultimateskyblock.SkyblockConfig.get().rancherTemptRange) : vanilla;
    }

    /** Whether a tempted mob follows a player: a Menagerist lures animals in tempt range, and farm stock follows a
     *  hoe for a Rancher, who also guards it from edges while it does. */
    public static boolean follows(net.minecraft.world.entity.Mob mob, net.minecraft.world.entity.LivingEntity by, boolean food) {
        // Outside active skills, or for non-player tempters, the vanilla answer stands.
        if (!(by instanceof ServerPlayer p) || !(mob.level() instanceof ServerLevel sl) || !Skills.active(sl.getServer())) return food;
        // A Menagerist lures non-hostile animals within their tempt range, food or not.
        if (!food && mob instanceof net.minecraft.world.entity.animal.Animal
                && !(mob instanceof net.minecraft.world.entity.monster.Enemy)
                && mob.getAttributes().hasAttribute(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE)
                && Menagerist.lures(p)
                && mob.distanceToSqr(p) <= mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE) * mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE))
            return true;
        // Anything other than farm stock keeps the vanilla decision.
        if (!FARM_ANIMALS.contains(mob.getType())) return food;
        double range = mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE);
        boolean near = food && mob.distanceToSqr(p) <= range * range;
        boolean wand = p.getMainHandItem().is(net.minecraft.tags.ItemTags.HOES) || p.getOffhandItem().is(net.minecraft.tags.ItemTags.HOES);
        // Far from food and with no hoe in either hand, the mob never follows, even for a Rancher.
        if (!near && !wand) return false;
        if (Perk.RANCHER.has(p)) {
            // Every follow check refreshes the guard, so it runs out GRAB_WINDOW ticks after the
            // last check that found the mob following.
            GRAB.put(mob, new Guard(p.getUUID(), sl.getGameTime() + GRAB_WINDOW));
            return true;
        }
        // Without the Rancher perk, the hoe alone does nothing and only food in range tempts.
        return near;
    }

    /** Guards a mob from edges for the given number of ticks on behalf of the player. */
    public static void call(net.minecraft.world.entity.Mob mob, ServerPlayer by, int ticks) {
        GRAB.put(mob, new Guard(by.getUUID(), mob.level().getGameTime() + ticks));
    }

    /** Keeps a guarded mob from walking off into the void: drops whichever horizontal axis would carry it over the
     *  edge, or both. */
    
    public static net.minecraft.world.phys.Vec3 edge(net.minecraft.world.entity.Entity self, net.minecraft.world.phys.Vec3 delta,
                                                     net.minecraft.world.entity.MoverType type) {
        // Only the mob's own walking is adjusted; pushes, knockback and pistons pass through
        // unchanged, and a purely vertical move cannot cross an edge.
        if (type != net.minecraft.world.entity.MoverType.SELF || (delta.x == 0.0 && delta.z == 0.0)) return delta;
        if (!(self instanceof net.minecraft.world.entity.Mob mob)) return delta;
        if (!(mob.level() instanceof ServerLevel sl)) return delta;
        if (!guarded(mob, sl)) return delta;
        if (!intoVoid(mob, delta.x, delta.z)) return delta;
        // The current position already counts as void, so blocking the move would only pin the mob
        // in place; guarding applies only while it still stands on something.
        if (intoVoid(mob, 0.0, 0.0)) return delta;            // already over the void: leave it be
        // Each axis is tried alone, so a diagonal step toward an edge still slides along it
        // instead of stopping dead.
        if (!intoVoid(mob, delta.x, 0.0)) return new net.minecraft.world.phys.Vec3(delta.x, delta.y, 0.0);
        if (!intoVoid(mob, 0.0, delta.z)) return new net.minecraft.world.phys.Vec3(0.0, delta.y, delta.z);
        return new net.minecraft.world.phys.Vec3(0.0, delta.y, 0.0);
    }

    /** True while a mob is leashed to a Rancher or Drover, or under a live follow guard. */
    private static boolean guarded(net.minecraft.world.entity.Mob mob, ServerLevel sl) {
        if (mob.isLeashed() && mob.getLeashHolder() instanceof ServerPlayer holder
                && (Perk.RANCHER.has(holder) || Perk.DROVER.has(holder))) return true;
        // Short way out for the common case of no guards at all.
        if (GRAB.isEmpty()) return false;
        Guard guard = GRAB.get(mob);
        return guard != null && guard.until() >= sl.getGameTime();
    }

    /**
     * True when moving the mob by dx and dz leaves no ground within step height plus half a block,
     * and nothing solid within farmVoidDepth below.
     */
    private static boolean intoVoid(net.minecraft.world.entity.Mob mob, double dx, double dz) {
        // Shrink the sides slightly so blocks the box merely touches don't count.
        net.minecraft.world.phys.AABB box = mob.getBoundingBox().move(dx, 0, dz).deflate(1e-7, 0, 1e-7);
        // Ground within step height below means the mob can still stand there.
        net.minecraft.world.phys.AABB floor = new net.minecraft.world.phys.AABB(box.minX, box.minY - mob.maxUpStep() - 0.5,
                                                           box.minZ, box.maxX, box.minY, box.maxZ);
        // Solid ground this close means the move is an ordinary step down, not a fall.
        if (!mob.level().noCollision(mob, floor)) return false;
        // Otherwise it is the void if nothing collides within farmVoidDepth below.
        int drop = no.garnera.ultimateskyblock.SkyblockConfig.get().farmVoidDepth;
        net.minecraft.world.phys.AABB column = new net.minecraft.world.phys.AABB(
            box.minX, box.minY - drop, box.minZ, box.maxX, box.minY, box.maxZ);
        return mob.level().noCollision(mob, column);
    }

    /** True when no block collides within {@code farmVoidDepth} below this block, or the column reaches under the
     *  bottom of the world first. */
    public static boolean voidBelow(ServerLevel sl, net.minecraft.core.BlockPos pos) {
        int drop = no.garnera.ultimateskyblock.SkyblockConfig.get().farmVoidDepth;
        for (int k = 1; k <= drop; k++) {
            net.minecraft.core.BlockPos below = pos.below(k);
            // A column that runs under the world's bottom before hitting anything counts as void.
            if (below.getY() < sl.getMinY()) return true;
            if (!sl.getBlockState(below).getCollisionShape(sl, below).isEmpty()) return false;
        }
        return true;
    }

    /** Whether this player lifts bee hives whole: a real (not fake) player with the Rancher perk. */
    public static boolean keepsBees(@Nullable Player p) {
        return p instanceof ServerPlayer sp && !(sp instanceof net.fabricmc.fabric.api.entity.FakePlayer) && Perk.RANCHER.has(sp);
    }

    /** Lifts a bee hive whole: awards the mined stat and exhaustion, drops the hive with its bees and honey level,
     *  and fires the bee nest trigger. */
    public static void liftHive(ServerLevel sl, ServerPlayer sp, net.minecraft.core.BlockPos pos,
                                net.minecraft.world.level.block.state.BlockState state,
                                net.minecraft.world.level.block.entity.BeehiveBlockEntity hive, ItemStack tool) {
        sp.awardStat(net.minecraft.stats.Stats.BLOCK_MINED.get(state.getBlock()));
        sp.causeFoodExhaustion(0.005F);
        ItemStack drop = new ItemStack(state.getBlock());
        drop.applyComponents(hive.collectComponents());
        drop.set(net.minecraft.core.component.DataComponents.BLOCK_STATE, net.minecraft.world.item.component.BlockItemStateProperties.EMPTY
            .with(net.minecraft.world.level.block.BeehiveBlock.HONEY_LEVEL, state));
        net.minecraft.world.level.block.Block.popResource(sl, pos, drop);
        // Occupant count comes from the block entity as it stands before removal.
        net.minecraft.advancements.CriteriaTriggers.BEE_NEST_DESTROYED.trigger(sp, state, tool, hive.getOccupantCount());
    }

    /** Whether a position lies in the overworld within {@code farmHomeRadius} of the island, measured
     *  horizontally. */
    public static boolean home(ServerLevel sl, net.minecraft.core.BlockPos pos) {
        net.minecraft.core.BlockPos isle = no.garnera.ultimateskyblock.world.SkyblockState.get(sl.getServer()).island();
        // With no island set, nothing counts as home.
        if (isle == null || sl.dimension() != net.minecraft.world.level.Level.OVERWORLD) return false;
        double dx = pos.getX() - isle.getX(), dz = pos.getZ() - isle.getZ();
        int r = no.garnera.ultimateskyblock.SkyblockConfig.get().farmHomeRadius;
        // Distance is measured horizontally, so height makes no difference; the cast keeps r*r
        // from overflowing int.
        return dx * dx + dz * dz <= (double) r * r;
    }

    /** Group feeding skips pets and mounts. */
    static boolean herdable(net.minecraft.world.entity.animal.Animal animal) {
        return !(animal instanceof net.minecraft.world.entity.TamableAnimal) && !(animal instanceof net.minecraft.world.entity.animal.equine.AbstractHorse);
    }

    /** A Herdsman hint for the aimed animal: how many ready adults group feeding would reach. */
    public static String preview(ServerPlayer p, net.minecraft.world.entity.animal.Animal target) {
        ItemStack held = p.getMainHandItem();
        double radius = no.garnera.ultimateskyblock.SkyblockConfig.get().herdsmanRange;
        if (!herdable(target) || !target.isFood(held))
            return "Herdsman: hold this animal's breeding food. Pets and mounts use their own vanilla feeding rules.";
        if (target.isBaby())
            return "Herdsman: this is a baby; feeding it assists growth, not group breeding.";
        if (target.getAge() != 0 || !target.canFallInLove())
            return "Herdsman: the aimed adult is not ready to breed. No group feeding starts.";
        // The aimed animal plus every ready adult of its kind nearby.
        int ready = 1 + p.level().getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
            target.getBoundingBox().inflate(radius),
            other -> other != target && other.getType() == target.getType() && !other.isBaby() && other.getAge() == 0
                 && other.canFallInLove() && other.isFood(held)).size();
        // The aimed animal's own food counts too, so a stack of 3 with 5 ready reaches only 3.
        int partners = Math.min(ready, held.getCount());
        return "Herdsman: " + ready + " ready adults of this kind in the feeding area; one "
                + held.getHoverName().getString() + " per adult. This stack can feed " + partners
                + ". Keep pairs available for breeding. Hold only one food if you want to feed just the aimed animal.";
    }

    /** A Herdsman breeds the whole nearby herd at once. Clicking a baby assists its growth instead. */
    private static void feedAround(ServerPlayer p, ServerLevel sl, net.minecraft.world.entity.animal.Animal target, ItemStack held) {
        if (target.isBaby()) {
            // The mark is read back in grow, which adds the extra age ticks.
            if (target.canAgeUp()) target.setAttached(HERDED, true); // read back in grow
            return;
        }
        // An adult still on breeding cooldown, or already in love, starts no group feeding.
        if (target.getAge() != 0 || !target.canFallInLove()) return;
        double radius = no.garnera.ultimateskyblock.SkyblockConfig.get().herdsmanRange;
        var nearby = sl.getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
            target.getBoundingBox().inflate(radius),
            other -> other != target && other.getType() == target.getType() && !other.isBaby()
                 && other.getAge() == 0 && other.canFallInLove() && other.isFood(held));
        // Nearest first, so a short stack goes to the closest partners.
        nearby.sort(java.util.Comparator.comparingDouble(other -> other.distanceToSqr(target)));
        for (var other : nearby) {
            // The aimed animal is not set in love here, so one item of the stack is left for it;
            // with a count of 3 and four ready neighbours, only the nearest two are fed. Creative
            // players skip this limit and feed every neighbour.
            if (held.getCount() <= 1 && !p.hasInfiniteMaterials()) break; // keep the click animal's own food
            held.consume(1, p);
            other.setInLove(p);
        }
    }

    /** A Herdsman shearing a sheep also shears every ready sheep nearby. */
    private static void shearAround(ServerPlayer p, ServerLevel sl, Sheep target, ItemStack shears, net.minecraft.world.InteractionHand hand) {
        // The aimed sheep itself is sheared by vanilla; neighbours are sheared only when it is
        // ready too.
        if (!target.readyForShearing()) return;
        double radius = no.garnera.ultimateskyblock.SkyblockConfig.get().herdsmanRange;
        for (var s : sl.getEntitiesOfClass(Sheep.class, target.getBoundingBox().inflate(radius),
                 s -> s != target && s.readyForShearing())) {
            // Stop before the shears break.
            if (shears.isDamageableItem() && (shears.getMaxDamage() - shears.getDamageValue()) <= 2) break;
            s.shear(sl, net.minecraft.sounds.SoundSource.PLAYERS, shears);
            s.gameEvent(net.minecraft.world.level.gameevent.GameEvent.SHEAR, p);
            shears.hurtAndBreak(1, p, hand);
        }
    }

    /** Speeds up the growth of a baby carrying {@link #HERDED} by adding extra age ticks on each call. */
    public static void grow(net.minecraft.world.entity.AgeableMob mob) {
        if (!mob.hasAttached(HERDED) || !(mob.level() instanceof ServerLevel)) return;
        // Once it can no longer age the mark is dropped, but only when it has really grown up.
        if (!mob.canAgeUp()) {                                   // no longer ageing: drop the mark once grown up
            if (!mob.isBaby()) mob.removeAttached(HERDED);
            return;
        }
        // herdsmanGrowth ticks of growth per call in all, counting the one vanilla already applies.
        for (int i = 1; i < no.garnera.ultimateskyblock.SkyblockConfig.get().herdsmanGrowth && mob.getAge() < 0; i++) {
            mob.setAge(mob.getAge() + 1);
        }
    }

    /** A Drover leashes a villager, up to {@code droverMaxLeads} at once, and marks it as drover-led. */
    private static net.minecraft.world.InteractionResult lead(ServerPlayer p, Villager v, ItemStack held) {
        if (v.isLeashed() || !v.isAlive()) return net.minecraft.world.InteractionResult.PASS;
        int cap = no.garnera.ultimateskyblock.SkyblockConfig.get().droverMaxLeads;
        // Only villagers count toward the cap, not other mobs on this player's leads.
        long leashed = Leashable.leashableLeashedTo(p).stream().filter(l -> l instanceof Villager).count();
        if (leashed >= cap) {
            no.garnera.ultimateskyblock.ui.Overlay.send(p, net.minecraft.network.chat.Component
                .translatable("message.ultimateskyblock.drover_full", cap).withStyle(net.minecraft.ChatFormatting.GRAY));
            return net.minecraft.world.InteractionResult.FAIL;
        }
        // The attachment stays after unleashing, so keepsTrades stays true for good.
        v.setLeashedTo(p, true);
        v.setAttached(DROVER_LED, p.getUUID());
        // Creative players keep their lead.
        if (!p.hasInfiniteMaterials()) held.shrink(1);
        v.playSound(net.minecraft.sounds.SoundEvents.LEAD_TIED);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Whether a mob is leashed to a Drover. */
    public static boolean calm(net.minecraft.world.entity.Mob mob) {
        return mob.isLeashed() && mob.getLeashHolder() instanceof ServerPlayer p && Perk.DROVER.has(p);
    }

    /** Whether a villager was led by a Drover. */
    public static boolean keepsTrades(Villager v) {
        return v.hasAttached(DROVER_LED);
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        if (!Skills.active(server)) return;
        // Overworld time drives all the intervals, whatever dimension a player is in.
        long gameTime = server.overworld().getGameTime();
        // Once a second, drop lapsed guards.
        if (gameTime % 20L == 0L && !GRAB.isEmpty()) GRAB.values().removeIf(g -> g.until() < gameTime);
        // Player checks run every 10 ticks, Rancher deeds every 20, and the Drover home survey
        // every 100.
        if (gameTime % 10L != 0L) return;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof net.fabricmc.fabric.api.entity.FakePlayer || p.isSpectator()) continue;
            if (gameTime % 20L == 0L && Perk.RANCHER.has(p)) rancherDeeds(p, p.level());
            if (Perk.DROVER.has(p)) droverDeeds(p, p.level(), gameTime % 100L == 0L);
            GrowerOath.leading(p, p.level());
        }
    }

    /** Rancher deed: an animal this player herds is brought home after being seen away. */
    
    private static void rancherDeeds(ServerPlayer sp, ServerLevel sl) {
        long now = sl.getGameTime();
        for (var mob : sl.getEntitiesOfClass(Animal.class, sp.getBoundingBox().inflate(16),
                                             candidate -> herdedBy(candidate, sp, now))) {
            boolean home = home(sl, mob.blockPosition());
            Boolean wasAway = AWAY.get(mob);
            // A mob seen for the first time only records where it is; it must first be seen away
            // before coming home can earn the deed.
            if (wasAway == null) { AWAY.put(mob, !home); continue; }
            // The flag is cleared once home, so one trip earns one deed; leaving again sets it
            // back on the next check.
            if (!home) { AWAY.put(mob, true); continue; }
            if (wasAway && home) {
                AWAY.put(mob, false);
                Deeds.kind(sp, Perk.RANCHER, 0, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
            }
        }
    }

    /** Whether a mob is leashed to this player or follows them under a live guard. */
    private static boolean herdedBy(net.minecraft.world.entity.Mob mob, ServerPlayer by, long now) {
        if (mob.isLeashed() && mob.getLeashHolder() == by) return true;
        Guard g = GRAB.get(mob);
        return g != null && g.until() >= now && g.by().equals(by.getUUID());
    }

    /** Rancher deed for a mob brought home from away. */
    static void broughtHome(ServerPlayer by, net.minecraft.world.entity.Mob mob, boolean away) {
        if (away && mob.level() instanceof ServerLevel sl && home(sl, mob.blockPosition()))
            Deeds.kind(by, Perk.RANCHER, 0, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
    }

    /** Drover deeds: the distance led villagers walk over the void, and, when surveying, how many drover-led
     *  villagers are home. */
    
    private static void droverDeeds(ServerPlayer sp, ServerLevel sl, boolean survey) {
        for (var led : net.minecraft.world.entity.Leashable.leashableLeashedTo(sp)) {
            if (!(led instanceof Villager v)) continue;
            var pos = v.position();
            // The previous sample is swapped out for the new one, so each distance is taken over
            // one 10-tick interval.
            var last = LAST.put(v, pos);
            // Only count steps taken on a solid block with the void below it.
            var under = v.blockPosition().below();
            // Steps are counted only with solid footing directly below that itself sits over the
            // void; the first sample only sets a starting point.
            if (last == null || sl.getBlockState(under).getCollisionShape(sl, under).isEmpty()
                || !voidBelow(sl, under)) continue;
            double dx = pos.x - last.x, dz = pos.z - last.z;
            // The distance keeps adding up per villager; from 32 blocks on, the deed is reported
            // on every sample.
            double walked = BRIDGED.merge(v, Math.sqrt(dx * dx + dz * dz), Double::sum);
            if (walked >= 32) Deeds.atLeast(sp, Perk.DROVER, 0, 1);
        }
        if (!survey || sl.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        var isle = no.garnera.ultimateskyblock.world.SkyblockState.get(sl.getServer()).island();
        if (isle == null) return;
        int r = no.garnera.ultimateskyblock.SkyblockConfig.get().farmHomeRadius;
        // Count this player's drover-led villagers that are home.
        var held = sl.getEntitiesOfClass(Villager.class,
            new net.minecraft.world.phys.AABB(isle).inflate(r, 64, r),
            v -> sp.getUUID().equals(v.getAttached(DROVER_LED)) && home(sl, v.blockPosition()));
        // Reported as at least the current count, so villagers leaving home later do not lower it.
        Deeds.atLeast(sp, Perk.DROVER, 1, held.size());
    }

    //#region farming synergy

    /** Breeding deeds: Herdsman counts and kinds, a Rancher deed for breeding a carried animal, then the oath and
     *  Menagerist hooks. */
    public static void onBred(ServerPlayer p, net.minecraft.world.entity.animal.Animal parent, net.minecraft.world.entity.animal.Animal partner,
                              net.minecraft.world.entity.@Nullable AgeableMob child) {
        Deeds.add(p, Perk.HERDSMAN, 0, 1);
        Deeds.kind(p, Perk.HERDSMAN, 1, BuiltInRegistries.ENTITY_TYPE.getKey(parent.getType()).toString());
        if (p.getUUID().equals(parent.getAttached(CARRIED)) || p.getUUID().equals(partner.getAttached(CARRIED)))
            Deeds.add(p, Perk.RANCHER, 1, 1);
        GrowerOath.bred(p);
        Menagerist.bred(p, parent, partner, child);
    }
    //#endregion
}
