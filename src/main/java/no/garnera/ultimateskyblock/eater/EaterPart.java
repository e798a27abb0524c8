package no.garnera.ultimateskyblock.eater;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One part of the eater — a body segment, an eye, the jaw or the mouth, as a
 * {@link FightRules.Part}. The entity is a thin shell: damage goes to {@link EaterFight}, and
 * a part no fight claims discards itself.
 */
public class EaterPart extends Entity {

    public static final String TAG = "ultimateskyblock.eater";

    /** Blocks per tick a sinking part descends. */
    private static final double SINK_PER_TICK = 0.3;

    /**
     * Kind and visibility are synced so the client can render parts; the fight id stays server
     * side.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(EaterPart.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SHOWN =
            SynchedEntityData.defineId(EaterPart.class, EntityDataSerializers.BOOLEAN);

    /** The EaterFight this piece answers to; 0 until claimed. */
    private long fight;
    /** Ticks left sinking; the part discards on zero. */
    private int sinking;

    public EaterPart(EntityType<?> type, Level level) {
        // Raw cast to pass the wildcard type to Entity's constructor.
        super((EntityType) type, level);
        this.noPhysics = true;
        this.addTag(TAG);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, FightRules.Part.BODY.ordinal());
        builder.define(SHOWN, false);
    }

    public FightRules.Part kind() {
        FightRules.Part[] all = FightRules.Part.values();
        int i = entityData.get(KIND);
        // Clamped so an out-of-range synced ordinal falls to the nearest valid kind instead of
        // throwing.
        return all[Math.max(0, Math.min(i, all.length - 1))];
    }

    /** Bind the part to a fight, by id, and a kind. */
    void claim(long fightId, FightRules.Part kind) {
        // The fight id is not saved, so after a reload a part is unclaimed and discards itself.
        this.fight = fightId;
        entityData.set(KIND, kind.ordinal());
    }

    /** The fight this piece answers to, or 0. */
    long fight() {
        return fight;
    }

    /** Whether this part is shown. */
    public boolean shown() {
        return entityData.get(SHOWN);
    }

    /** Sink for {@code ticks}, then discard; a sinking part cannot be picked. */
    void sink(int ticks) {
        sinking = ticks;
    }

    void show(boolean shown) {
        // Only writes on change to avoid marking synced data dirty every tick.
        if (shown() != shown) entityData.set(SHOWN, shown);
    }

    /** Targetable only while shown, not sinking, and not a body segment. */
    @Override
    public boolean isPickable() {
        // Body segments are never targets; only eyes, jaw and mouth can be hit or hooked.
        return !isRemoved() && shown() && kind() != FightRules.Part.BODY && sinking == 0;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        EaterFight.hit(this, source, damage);
        return true; // consumed either way: the fight owns all damage taken on its parts
    }

    @Override
    public void tick() {
        if (level().isClientSide()) return;
        // A sinking part skips the claim check and discards exactly when its countdown reaches
        // zero, 0.3 blocks lower per tick.
        if (sinking > 0) {
            sinking--;
            setPos(getX(), getY() - SINK_PER_TICK, getZ());
            if (sinking == 0) discard();
            return;
        }
        if (!EaterFight.claims(this)) discard();
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // parts are never written to disk
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
}
