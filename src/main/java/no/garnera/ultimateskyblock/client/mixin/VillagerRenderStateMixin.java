/*
 * Adds a nullable skin identifier field to villager render states and implements VisitorSkinState
 * on them, so code holding a state through that interface can store and read a visitor's skin.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.trader.VisitorSkinState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries a visitor's skin on a villager's render state. */
@Mixin(VillagerRenderState.class)
public abstract class VillagerRenderStateMixin implements VisitorSkinState {
    /**
     * Holds null until the setter is called, so readers must handle a missing skin.
     */
    @Unique
    private @Nullable Identifier ultimateskyblock$visitorSkin;

    @Override
    public @Nullable Identifier ultimateskyblock$skin() {
        return ultimateskyblock$visitorSkin;
    }

    @Override
    public void ultimateskyblock$setSkin(@Nullable Identifier skin) {
        this.ultimateskyblock$visitorSkin = skin;
    }
}
