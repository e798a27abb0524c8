package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On a hardcore death screen, while the host's world is open to LAN with other players connected,
 * asks for confirmation before leaving to the title screen, since leaving shuts the hosted world
 * down for the others. Otherwise the vanilla behaviour is left alone.
 */
@Mixin(DeathScreen.class)
public abstract class DeathScreenMixin extends Screen {
    @Shadow
    @Final
    private boolean hardcore;

    protected DeathScreenMixin(Component title) {
        super(title);
    }

    @Shadow
    private void exitToTitleScreen() {
        throw new AssertionError();
    }

    /**
     * Injected at HEAD so the confirmation can cancel the exit before vanilla runs it.
     */
    @Inject(method = "handleExitToTitleScreen", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$guardLanHost(CallbackInfo ci) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Any single failed condition keeps vanilla behaviour; a count of 1 is the host alone.
        if (!hardcore || server == null || !server.isPublished() || server.getPlayerCount() <= 1) {
            return;
        }

        // Cancels vanilla's exit; leaving now only happens through the confirm callback.
        ci.cancel();
        // Captured so declining returns to this same death screen rather than a new one.
        Screen deathScreen = this;
        minecraft.gui.setScreen(new ConfirmScreen(leave -> {
            if (leave) {
                exitToTitleScreen();
            } else {
                // The count shown excludes the host, e.g. 3 connected players gives 2.
                minecraft.gui.setScreen(deathScreen);
            }
        }, Component.translatable("screen.ultimateskyblock.lan_death.title"),
                Component.translatable("screen.ultimateskyblock.lan_death.body", server.getPlayerCount() - 1)));
    }
}
