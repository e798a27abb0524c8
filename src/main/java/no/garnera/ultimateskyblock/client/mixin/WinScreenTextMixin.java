package no.garnera.ultimateskyblock.client.mixin;

import java.io.Reader;

import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.client.eater.EaterClient;
import no.garnera.ultimateskyblock.client.eater.EndingScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the win screen is shown for the mod's ending, replaces the first poem file with the
 * {@value #LINES} translated ending lines, a blank line between each and one after the last.
 */
@Mixin(WinScreen.class)
public abstract class WinScreenTextMixin implements EndingScreen {
    @Unique
    private static final int LINES = 6;
    @Unique
    private boolean ultimateskyblock$swapped;
    @Unique
    private boolean ultimateskyblock$ending;

    /** Takes the pending ending flag once, when the screen is built. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ultimateskyblock$made(boolean poem, Runnable onFinished, CallbackInfo ci) {
        // takeMaking consumes the flag, so only the win screen built right after it is set shows
        // the ending.
        ultimateskyblock$ending = EaterClient.takeMaking();
    }

    @Override
    public boolean ultimateskyblock$ending() {
        return ultimateskyblock$ending;
    }

    @Shadow
    protected abstract void addPoemLines(String text);

    @Shadow
    protected abstract void addEmptyLine();

    @Inject(method = "addPoemFile", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$ending(Reader reader, CallbackInfo ci) {
        // The swapped flag limits the replacement to the first poem file; later files load as
        // usual.
        if (!this.ultimateskyblock$ending || ultimateskyblock$swapped) {
            return;
        }
        ultimateskyblock$swapped = true;
        for (int i = 0; i < LINES; i++) {
            if (i > 0) {
                addEmptyLine();
            }
            // Keys run from end.0 to end.5; each translated line gets a blank line before it
            // except the first.
            addPoemLines(Component.translatable("eater.ultimateskyblock.end." + i).getString());
        }
        addEmptyLine();
        // Cancelling stops the reader's text from being added as well.
        ci.cancel();
    }
}
