// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: collects effects of the blocks an entity is inside.
package net.minecraft.world.entity;

import java.util.function.Consumer;

public interface InsideBlockEffectApplier {
    void apply(InsideBlockEffectType type);

    void runBefore(InsideBlockEffectType type, Consumer<Entity> effect);

    void runAfter(InsideBlockEffectType type, Consumer<Entity> effect);

    /** An applier that runs each effect at once. */
    static InsideBlockEffectApplier immediate(Entity entity) {
        return new InsideBlockEffectApplier() {
            @Override
            public void apply(InsideBlockEffectType type) {
            }

            @Override
            public void runBefore(InsideBlockEffectType type, Consumer<Entity> effect) {
                effect.accept(entity);
            }

            @Override
            public void runAfter(InsideBlockEffectType type, Consumer<Entity> effect) {
                effect.accept(entity);
            }
        };
    }
}
