package no.garnera.ultimateskyblock.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.client.ChestRename;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While a chest's title is being renamed, {@link ChestRename} draws in place of the window title. */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerTitleMixin {
    /** The first text drawn among the labels is the window title; the inventory label is left alone. */
    @WrapWithCondition(method = "extractLabels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)V",
            ordinal = 0))
    private boolean ultimateskyblock$title(GuiGraphicsExtractor graphics, Font font, Component title, int x, int y,
                                           int colour, boolean shadow) {
        // Returning false skips the vanilla title draw, and true draws it as usual. The title's x
        // and y are handed on so the replacement sits where the title would.
        return !ChestRename.drawInsteadOfTitle((AbstractContainerScreen<?>) (Object) this, graphics, font, x, y);
    }
}
