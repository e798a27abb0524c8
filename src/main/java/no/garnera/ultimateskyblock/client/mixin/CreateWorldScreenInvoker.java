/*
 * Mixin invoker that lets other code call the create-world screen's private onCreate method
 * directly.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenInvoker {
    @Invoker("onCreate")
    void ultimateskyblock$onCreate();
}
