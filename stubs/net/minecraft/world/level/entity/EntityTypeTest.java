// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: written from the mod's calls only.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return entity != null && entity.getClass() == cls ? cls.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return cls;
            }
        };
    }

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return cls.isInstance(entity) ? cls.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return cls;
            }
        };
    }
}
