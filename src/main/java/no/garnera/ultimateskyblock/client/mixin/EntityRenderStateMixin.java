/*
 * Adds a nullable boss id field to every entity render state and implements BossLookState on it,
 * so code holding a state through that interface can set and read the id.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import no.garnera.ultimateskyblock.client.boss.BossLookState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries a boss id on an entity's render state. */
@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements BossLookState {
    /**
     * Holds null until the setter is called.
     */
    @Unique
    private @Nullable String ultimateskyblock$boss;

    @Override
    public @Nullable String ultimateskyblock$boss() {
        return ultimateskyblock$boss;
    }

    @Override
    public void ultimateskyblock$setBoss(@Nullable String boss) {
        this.ultimateskyblock$boss = boss;
    }
}
