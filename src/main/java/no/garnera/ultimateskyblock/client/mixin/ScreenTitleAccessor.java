package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Screen's title is final; this lets it be replaced after construction. */
@Mixin(Screen.class)
public interface ScreenTitleAccessor {
    /**
     * Mutable strips the final flag so this setter can write the field.
     */
    @Mutable
    @Accessor("title")
    void ultimateskyblock$setTitle(Component title);
}
