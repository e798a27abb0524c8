// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a factory, category and size; create/spawn really build the entity.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean canSave;
    private final boolean canSummon;
    private final ResourceKey<EntityType<?>> key;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean canSave,
                      boolean canSummon, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.canSave = canSave;
        this.canSummon = canSummon;
        this.key = key;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // There is no feature-flag check here, unlike the game, which gives null for a type not
        // enabled in the level. A null factory, as the player type has, gives null.
        return factory == null ? null : factory.create(this, level);
    }

    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // The yaw is always 0 and a mob's finalizeSpawn never runs, unlike the game, which picks a
        // random yaw and finalizes a spawned mob.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    public ResourceKey<EntityType<?>> key() {
        return key;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return canSave;
    }

    public boolean canSummon() {
        return canSummon;
    }

    public String getDescriptionId() {
        return key == null ? "entity.unknown" : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return key == null ? "entity" : key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);
        private boolean canSave = true;
        private boolean canSummon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = new EntityDimensions(width, height);
            return this;
        }

        public Builder<T> noSave() {
            this.canSave = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            // Ignores the range, unlike the game, which keeps it on the type.
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            // Ignores the interval, unlike the game, which keeps it on the type.
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, canSave, canSummon, key);
        }
    }

    /** Whether this type is in the tag (as bound in the entity type registry). */
    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    public AABB getSpawnAABB(double x, double y, double z) {
        return dimensions.makeBoundingBox(x, y, z);
    }

    /** Makes an entity of the type and reads its saved data into it. */
    public static Optional<Entity> create(EntityType<?> type, ValueInput input, Level level, EntitySpawnReason reason) {
        if (type == null) return Optional.empty();
        Entity entity = type.create(level, reason);
        if (entity == null) return Optional.empty();
        entity.load(input);
        return Optional.of(entity);
    }

    /** Makes an entity of the type named by the data's "id" and reads the data into it. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        return input.getString("id").flatMap(id -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)))
                .flatMap(type -> create(type, input, level, reason));
    }
}
