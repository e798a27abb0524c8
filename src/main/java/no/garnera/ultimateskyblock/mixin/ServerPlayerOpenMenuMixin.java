/*
 * After a player on a skyblock server opens a menu, passes the newly opened container to
 * OwnItemWatch to convert the player's own items in it.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

import no.garnera.ultimateskyblock.content.OwnItemWatch;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public class ServerPlayerOpenMenuMixin {

    /**
     * At RETURN, vanilla has already set containerMenu to the new menu, so that menu is the one
     * converted.
     */
    @Inject(method = "openMenu", at = @At("RETURN"))
    private void ultimateskyblock$convertOwnItems(MenuProvider provider, CallbackInfoReturnable<OptionalInt> cir) {
        ServerPlayer self = (ServerPlayer)(Object) this;
        // An empty OptionalInt means no menu was opened, so there is nothing to convert.
        if (cir.getReturnValue().isPresent() && SkyblockState.isSkyblock(self.level().getServer())) {
            OwnItemWatch.convertMenu(self, self.containerMenu);
        }
    }
}
