// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: the bobber a fishing rod casts. It flies
// from the angler, falls and slows, hooks the first entity it meets, follows a hooked entity, and is reeled in by the rod
// (retrieve); it is gone when the angler lets go of the rod or goes more than 32 blocks away. (No water fishing here.)
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Projectile {
    /** The bobber's type, registered as minecraft:fishing_bobber. */
    private static final EntityType<FishingHook> TYPE = register();
    /** Whether a fish bites (the client bobs the bobber by it). */
    private static final EntityDataAccessor<Boolean> DATA_BITING = SynchedEntityData.defineId(FishingHook.class, EntityDataSerializers.BOOLEAN);

    private static EntityType<FishingHook> register() {
        Identifier id = Identifier.withDefaultNamespace("fishing_bobber");
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            @SuppressWarnings("unchecked")
            EntityType<FishingHook> known = (EntityType<FishingHook>) BuiltInRegistries.ENTITY_TYPE.getValue(id);
            return known;
        }
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<FishingHook>of(FishingHook::new, MobCategory.MISC).sized(0.25F, 0.25F).build(key));
    }

    private Entity hookedIn;
    private final int luck;
    private final int lureSpeed;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        this(type, level, 0, 0);
    }

    private FishingHook(EntityType<? extends FishingHook> type, Level level, int luck, int lureSpeed) {
        super(type, level);
        this.luck = Math.max(0, luck);
        this.lureSpeed = Math.max(0, lureSpeed);
    }

    /** Cast by the player: from its eyes, ahead where it looks (at most five up or down for one across). */
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(TYPE, level, luck, lureSpeed);
        setOwner(player);
        player.fishing = this;
        double yaw = Math.toRadians(player.getYRot()), pitch = Math.toRadians(player.getXRot());
        setPos(player.getX() + Math.sin(yaw) * 0.3, player.getEyeY(), player.getZ() - Math.cos(yaw) * 0.3);
        setYRot(player.getYRot());
        setXRot(player.getXRot());
        Vec3 ahead = new Vec3(-Math.sin(yaw), Math.max(-5.0, Math.min(5.0, -Math.tan(pitch))), Math.cos(yaw));
        // There is no random spread in the cast here, unlike Minecraft, which varies each axis a
        // little.
        setDeltaMovement(ahead.scale(0.6 / ahead.length() + 0.5));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BITING, false);
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player p ? p : null;
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    private void setHookedEntity(Entity entity) {
        // The hooked entity is not synced to clients here, unlike Minecraft.
        this.hookedIn = entity;
    }

    /**
     * Each tick: gone if its angler stopped fishing; on a hooked entity it follows it; else it hooks an entity in its way,
     * or moves by its motion, falls by its gravity and slows (0.92).
     */
    @Override
    public void tick() {
        tickCount++; // the hook's own flight, not a projectile's
        Player owner = getPlayerOwner();
        if (owner == null) {
            discard();
            return;
        }
        // The client never moves the bobber here, unlike Minecraft, where the client also works
        // out its flight.
        if (level().isClientSide() || shouldStopFishing(owner)) return;
        if (hookedIn != null) {
            if (hookedIn.isRemoved() || hookedIn.level() != level()) setHookedEntity(null);
            else setPos(hookedIn.getX(), hookedIn.getY() + hookedIn.getBbHeight() * 0.8, hookedIn.getZ());
            return;
        }
        Vec3 motion = getDeltaMovement();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(this, position(), position().add(motion),
                getBoundingBox().expandTowards(motion).inflate(1.0), e -> e != owner && !e.isSpectator() && e.isPickable(), Double.MAX_VALUE);
        if (hit != null) {
            onHitEntity(hit);
            return;
        }
        setDeltaMovement(motion.add(0.0, -getGravity(), 0.0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.92));
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    /** The angler no longer fishes (gone, dead, no rod in hand, or more than 32 blocks away): the hook is gone. */
    private boolean shouldStopFishing(Player player) {
        boolean rod = player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD);
        if (!player.isRemoved() && player.isAlive() && rod && distanceToSqr(player) <= 1024.0) return false;
        discard();
        return true;
    }

    /** The hook catches the entity it hit. */
    protected void onHitEntity(EntityHitResult result) {
        if (!level().isClientSide()) setHookedEntity(result.getEntity());
    }

    /**
     * Reeled in by the rod: a hooked entity is pulled toward the angler; the hook is gone. The wear on the rod: 5 for a
     * hooked entity (3 for an item), 2 for a hook on the ground, else none.
     */
    public int retrieve(ItemStack rod) {
        Player owner = getPlayerOwner();
        if (level().isClientSide() || owner == null || shouldStopFishing(owner)) return 0;
        int wear = 0;
        if (hookedIn != null) {
            hookedIn.setDeltaMovement(hookedIn.getDeltaMovement().add(owner.position().subtract(position()).scale(0.1)));
            wear = hookedIn instanceof net.minecraft.world.entity.item.ItemEntity ? 3 : 5;
        }
        if (onGround()) wear = 2;
        discard();
        return wear;
    }

    /** Once gone, its angler fishes no more. */
    @Override
    public void remove(RemovalReason reason) {
        Player owner = getPlayerOwner();
        if (owner != null && owner.fishing == this) owner.fishing = null;
        super.remove(reason);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
