// Stand-in for Minecraft's net.minecraft.world.entity.Entity: type, UUID, position, motion, level, tags and name held in fields.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements AttachmentTarget {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean noGravity;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private Entity vehicle;
    public double fallDistance;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    public boolean noPhysics;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    /** Each tick: the portal the entity stands in takes it once its time is up; the powder snow it was in is remembered. */
    public void tick() {
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        handlePortal();
        wasInPowderSnow = isInPowderSnow;
        isInPowderSnow = false;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Moves this entity to another level; the level it leaves stops listing it (see ServerLevel.entityLeft). */
    public void setLevel(Level level) {
        if (level != this.level && this.level instanceof ServerLevel old) old.entityLeft(this);
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** Takes the id the server gave the entity (a client's copy of it, or its own player). */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(Vec3 pos) {
        setPos(pos);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    /** The mod's own teleports: the entity moves there, and a fall does not go on (see teleportTo below). */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setDeltaMovement(deltaMovement.multiply(1.0, 0.0, 1.0));
        resetFallDistance();
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public float getBbWidth() {
        return type == null ? 0.6F : type.getDimensions().width();
    }

    public float getBbHeight() {
        return type == null ? 1.8F : type.getDimensions().height();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(getBbWidth(), getBbHeight());
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /**
     * partialTick is ignored, so this is the position now, where Minecraft interpolates from the
     * last tick's.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /**
     * partialTick is ignored here, while Minecraft interpolates the rotation between ticks.
     */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    public Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks this entity removed; its server level stops listing it (see ServerLevel.entityLeft). */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level instanceof ServerLevel server) server.entityLeft(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    /** The glow outline's colour: the team's, white with no team (the stand-in has no teams). */
    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean isPushable() {
        return false;
    }

    /** Whether the entity keeps a block from being placed where it is (Level.isUnobstructed). */
    public boolean blocksBuilding() {
        return true;
    }

    /**
     * Always false here; in Minecraft it depends on whether the other entity can be collided with.
     */
    public boolean canCollideWith(Entity other) {
        return false;
    }

    /**
     * Only removal counts here, while Minecraft still saves an entity unloaded to its chunk and
     * skips passengers.
     */
    public boolean shouldBeSaved() {
        return !isRemoved();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        return startRiding(vehicle);
    }

    /**
     * Always succeeds with no checks, while Minecraft refuses some rides, such as one that would
     * loop back to this entity.
     */
    public boolean startRiding(Entity vehicle) {
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        this.vehicle = null;
    }

    public double getFallDistance() {
        return fallDistance;
    }

    public void resetFallDistance() {
        this.fallDistance = 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isInWater() {
        return touchesFluid(net.minecraft.world.level.material.Fluids.WATER);
    }

    public boolean isInLava() {
        return touchesFluid(net.minecraft.world.level.material.Fluids.LAVA);
    }

    /** Whether the bounding box (shrunk by 0.001) reaches into that fluid below its surface (amount / 9 of a block). */
    private boolean touchesFluid(net.minecraft.world.level.material.Fluid fluid) {
        if (level == null) return false;
        var box = getBoundingBox();
        int x0 = (int) Math.floor(box.minX + 0.001), x1 = (int) Math.floor(box.maxX - 0.001);
        int y0 = (int) Math.floor(box.minY + 0.001), y1 = (int) Math.floor(box.maxY - 0.001);
        int z0 = (int) Math.floor(box.minZ + 0.001), z1 = (int) Math.floor(box.maxZ - 0.001);
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    var state = level.getFluidState(new BlockPos(bx, by, bz));
                    if (state.getType() == fluid && by + state.getAmount() / 9.0 >= box.minY + 0.001) return true;
                }
        return false;
    }

    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }

    public void sendSystemMessage(Component message) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    public int tickCount;
    public boolean needsSync;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    private int ticksFrozen;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private int portalCooldown;

    public boolean is(TagKey<EntityType<?>> tag) {
        return type != null && type.is(tag);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    /** How long powder snow takes to freeze an entity through: 140 ticks. */
    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    /** Whether powder snow freezes this kind: not the freeze-immune ones (stray, wither). */
    public boolean canFreeze() {
        return type != EntityTypes.STRAY && type != EntityTypes.WITHER;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
    }

    public boolean horizontalCollision;

    /**
     * Moves by the motion, up or down first and then along x and z, each as far as the blocks the box meets let it
     * (noPhysics passes through). A downward move that is stopped lands the entity: the block below is told of the
     * fall (Block.fallOn) and the fall is reset; a free downward move adds to the fall, and water ends it.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(x + movement.x, y + movement.y, z + movement.z);
            return;
        }
        // Unlike Minecraft, there is no step-up here: maxUpStep is never used, so any ledge stops
        // the move along x or z.
        movement = maybeBackOffFromEdge(movement, type);
        AABB box = getBoundingBox();
        double dy = free(box, 0.0, movement.y, 0.0);
        box = box.move(0.0, dy, 0.0);
        double dx = free(box, movement.x, 0.0, 0.0);
        box = box.move(dx, 0.0, 0.0);
        double dz = free(box, 0.0, 0.0, movement.z);
        horizontalCollision = dx != movement.x || dz != movement.z;
        setPos(x + dx, y + dy, z + dz);
        if (dy != movement.y) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        boolean landed = movement.y < 0.0 && dy != movement.y;
        if (isInWater()) {
            resetFallDistance();
        } else if (!landed && dy < 0.0) {
            fallDistance -= dy;
        }
        if (landed) {
            BlockPos below = BlockPos.containing(x, y - 0.2, z);
            BlockState state = level.getBlockState(below);
            state.getBlock().fallOn(level, state, below, this, fallDistance);
            resetFallDistance();
        }
        if (movement.y != 0.0) onGround = landed;
    }

    /** A fall of that distance hurts this entity (see LivingEntity); whether it did. A plain entity takes no fall damage. */
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** The move as an edge lets it be made: a plain entity does not back off (the game's sneaking player does). */
    protected Vec3 maybeBackOffFromEdge(Vec3 delta, MoverType type) {
        return delta;
    }

    /** Struck by lightning: set alight and hurt for 5. */
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        setRemainingFireTicks(Math.max(remainingFireTicks, 160));
        // Generic damage here, where Minecraft uses the lightning damage source.
        hurtServer(level, damageSources().generic(), 5.0F);
    }

    /** A player uses this entity (a right click on it): a plain entity does nothing. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** How far along the one axis the box can move before it meets a block (found by halving). */
    private double free(AABB box, double dx, double dy, double dz) {
        double whole = dx + dy + dz;
        if (whole == 0.0 || level.noCollision(box.move(dx, dy, dz))) return whole;
        double lo = 0.0, hi = 1.0;
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) / 2;
            if (level.noCollision(box.move(dx * mid, dy * mid, dz * mid))) lo = mid;
            else hi = mid;
        }
        return whole * lo;
    }

    /** The pull down a tick of this kind (none for a plain entity), and none at all with no gravity. */
    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    public float maxUpStep() {
        return 0.6F;
    }

    /** Fire immunity comes with the kind (blaze, magma cube, warden, wither, wither skeleton, ender dragon). */
    public boolean fireImmune() {
        EntityType<?> t = getType();
        return t != null && (t == EntityTypes.BLAZE || t == EntityTypes.MAGMA_CUBE || t == EntityTypes.WARDEN
                || t == EntityTypes.WITHER || t == EntityTypes.WITHER_SKELETON || t == EntityTypes.ENDER_DRAGON);
    }

    private net.minecraft.world.level.block.@org.jspecify.annotations.Nullable Portal portal;
    private @org.jspecify.annotations.Nullable BlockPos portalPos;
    private int portalTime;
    private boolean insidePortal;

    /** The entity stands in the portal this tick (a portal block's entityInside); off cooldown the time in it counts, on it the cooldown starts again. */
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (isOnPortalCooldown()) {
            // Standing on in the portal it came out of keeps it from going straight back.
            setPortalCooldown();
            return;
        }
        if (this.portal != portal) portalTime = 0;
        this.portal = portal;
        this.portalPos = pos.immutable();
        this.insidePortal = true;
    }

    /** Counts the ticks spent in the portal; when they reach its transition time the entity is taken to its destination. */
    private void handlePortal() {
        if (portal == null) return;
        if (!insidePortal) {
            portal = null;
            portalTime = 0;
            return;
        }
        insidePortal = false;
        if (!(level instanceof ServerLevel server) || isPassenger() || portalTime++ < portal.getPortalTransitionTime(server, this)) return;
        net.minecraft.world.level.portal.TeleportTransition to = portal.getPortalDestination(server, this, portalPos);
        portal = null;
        portalTime = 0;
        if (to == null) return;
        Entity moved = teleport(to);
        if (moved != null) moved.setPortalCooldown();
    }

    public void setPortalCooldown() {
        this.portalCooldown = 300;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    public java.util.List<Entity> getPassengers() {
        return java.util.List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Iterable<Entity> getIndirectPassengers() {
        java.util.List<Entity> all = new java.util.ArrayList<>();
        for (Entity p : passengers) {
            all.add(p);
            p.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /** Writes this entity's data (no type id): UUID, place, motion, rotation, name, tags, then the subclass's own. */
    public void saveWithoutId(ValueOutput output) {
        // A string here, while Minecraft stores the UUID as an int array and saves more fields,
        // such as fire and fall distance.
        output.putString("UUID", uuid.toString());
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Motion", Codec.DOUBLE.listOf(), List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        if (customName != null) output.store("CustomName", ComponentSerialization.CODEC, customName);
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (invulnerable) output.putBoolean("Invulnerable", true);
        if (silent) output.putBoolean("Silent", true);
        if (!tags.isEmpty()) output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        AttachmentTarget.writePersistent(this, output);
        addAdditionalSaveData(output);
    }

    /** Writes the type id and then the data; false for a type that is not saved. */
    public boolean save(ValueOutput output) {
        // Any removed entity is refused here, while Minecraft still saves one whose removal reason
        // shouldSave (UNLOADED_TO_CHUNK).
        if (type == null || type.key() == null || !type.canSerialize() || isRemoved()) return false;
        output.putString("id", type.key().identifier().toString());
        saveWithoutId(output);
        return true;
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(ValueInput input) {
        input.getString("UUID").ifPresent(u -> uuid = UUID.fromString(u));
        input.read("Pos", Codec.DOUBLE.listOf()).filter(l -> l.size() == 3).ifPresent(l -> setPos(l.get(0), l.get(1), l.get(2)));
        input.read("Motion", Codec.DOUBLE.listOf()).filter(l -> l.size() == 3).ifPresent(l -> setDeltaMovement(l.get(0), l.get(1), l.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(l -> l.size() == 2).ifPresent(l -> {
            yRot = l.get(0);
            xRot = l.get(1);
        });
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        silent = input.getBooleanOr("Silent", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        AttachmentTarget.readPersistent(this, input);
        readAdditionalSaveData(input);
    }

    /** Goes through {@link #teleport(TeleportTransition)} with only its speed along x and z: a fall does not go on there. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        // relatives and resetCamera are ignored, so every coordinate and angle is taken as
        // absolute, unlike Minecraft.
        return teleport(new TeleportTransition(level, new Vec3(x, y, z), deltaMovement.multiply(1.0, 0.0, 1.0), yRot, xRot, TeleportTransition.DO_NOTHING)) != null;
    }

    /**
     * Moves this entity to the transition's place, ending its fall. Within a level the entity itself moves; to another
     * level a non-player is replaced by a fresh copy there (this one is removed as CHANGED_DIMENSION) and the copy is
     * returned.
     */
    public Entity teleport(TeleportTransition transition) {
        if (isRemoved()) return null;
        ServerLevel to = transition.newLevel();
        Vec3 pos = transition.position();
        if (to == this.level || this instanceof net.minecraft.world.entity.player.Player) {
            if (to != this.level) {
                setLevel(to);
                to.addFreshEntity(this);
            }
            snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.deltaMovement());
            resetFallDistance();
            transition.postTeleportTransition().onTransition(this);
            return this;
        }
        Entity copy = type.create(to, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.deltaMovement());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        transition.postTeleportTransition().onTransition(copy);
        return copy;
    }

    /**
     * Takes over the other entity's saved data (UUID, name, tags, health and the rest) and, as the Fabric API moves them
     * to the copy on a change of level, all of its attachments, persistent or not.
     */
    public void restoreFrom(Entity other) {
        TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        other.saveWithoutId(out);
        load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
        AttachmentTarget.transfer(other, this, false);
    }

    /**
     * Plays nothing here, while Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public boolean isUnderWater() {
        if (level == null) return false;
        double eye = getEyeY() - 0.11111111;
        BlockPos at = BlockPos.containing(x, eye, z);
        var state = level.getFluidState(at);
        return state.getType() == net.minecraft.world.level.material.Fluids.WATER && eye < at.getY() + state.getAmount() / 9.0;
    }

    /** The height at the given fraction of this entity's height above its feet. */
    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getX(double scale) {
        return x + getBbWidth() * scale;
    }

    public double getZ(double scale) {
        return z + getBbWidth() * scale;
    }

    /**
     * Emits nothing here, unlike Minecraft, where listeners such as sculk sensors hear it.
     */
    public void gameEvent(Holder<GameEvent> event, Entity cause) {
    }

    public void gameEvent(Holder<GameEvent> event) {
        gameEvent(event, this);
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }
}
