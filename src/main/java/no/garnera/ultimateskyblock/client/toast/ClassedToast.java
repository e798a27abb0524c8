package no.garnera.ultimateskyblock.client.toast;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ToastLines;
import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.client.ledger.LedgerSprites;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.place.Signals;

import org.jspecify.annotations.Nullable;

/**
 * A notification toast on a ledger plate: an item well on the left, a header in the kind's colour
 * and wrapped copy beside it. Plays its sound cue once and hides after the kind's dwell time,
 * which {@link #refresh()} restarts.
 */
public abstract class ClassedToast implements ToastQueue.Merging {
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/advancement");

    /** Height of the plate with a single row of copy. */
    private static final int HEIGHT = 32;

    protected abstract ToastKind kind();
    protected abstract Component title();
    protected abstract Component line();
    /** The item drawn in the well. */
    protected abstract ItemStack icon();
    /** Which sound row to play when the toast first updates. */
    protected ToastPayload.Sound sound() { return ToastPayload.Sound.CLASS; }

    /**
     * Zero until the first update with a refresh pending; elapsed time is measured from here
     * against the kind's dwell.
     */
    private long shownSince;
    private boolean refreshed;
    /**
     * Starts hidden and becomes SHOW only once update has run and the dwell has not yet passed.
     */
    private Toast.Visibility visibility = Toast.Visibility.HIDE;
    /**
     * Set before the cue is looked up, so a toast with no sound still never tries again.
     */
    private boolean sounded;
    private ToastLines.@Nullable Layout layout;

    /** Call again for the same thing: the copy may have changed, the dwell should start over. */
    protected final void refresh() {
        // Picked up by the next update, which restarts the dwell from that moment.
        refreshed = true;
        // Dropped so height and drawing re-measure the possibly changed copy.
        layout = null;
    }

    /** Measured lazily against the game font; cleared by {@link #refresh()}. */
    private ToastLines.Layout layout() {
        // Built against width() at first use; a width that changes later is not seen until
        // refresh().
        if (layout == null) {
            layout = ToastLines.layout(Minecraft.getInstance().font, title(), line(), width());
        }
        return layout;
    }

    private void chime() {
        sounded = true;
        // The kind's cue is passed through the sound row, which may map it to a different row or
        // to null.
        String row = sound().cue(kind().soundCue);
        if (row == null) return; // no sound for this toast
        Signals.Cue cue = Signals.cue(row);
        // A cue can resolve with no sound, in which case nothing plays.
        if (cue.sound() != null) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(cue.sound(), cue.spec().pitch(), cue.spec().volume()));
        }
    }

    /** Never merges with another toast. */
    @Override
    public boolean merge(Toast newer) {
        return false;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        // Runs on the first update only, whatever the visibility turns out to be.
        if (!sounded) chime();
        if (refreshed) {
            shownSince = fullyVisibleForMs;
            refreshed = false;
        }
        // Scaled by the player's display-time setting, so WARNING at 7000 ms with a multiplier of
        // 2 stays 14 s.
        double limit = kind().baseMs * manager.getNotificationDisplayTimeMultiplier();
        // Measured from shownSince, so a refresh extends the toast rather than adding a second
        // one.
        visibility = fullyVisibleForMs - shownSince >= limit ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    /** The plate grows downward by one text row for every row of copy past the first. */
    @Override
    public int height() {
        // Each extra row adds 9 pixels: three rows of copy give 32 + 18 = 50.
        return HEIGHT + 9 * (layout().rows() - 1);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        // Read once so the plate, the well and the icon all use the same height for this frame.
        int height = height();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LedgerSprites.PLATE_OFF, 0, 0, width(), height);
        // The item well and the rule to its right.
        graphics.fill(2, 2, 26, height - 2, 5906212);
        graphics.fill(26, 2, 27, height - 2, -7574998);
        graphics.text(font, Component.translatable(kind().headerKey), 30, 3, kind().colour, false);
        ToastLines.draw(graphics, font, layout(), -1324182);
        ItemStack icon = icon();
        // Centred vertically on the 16-pixel item: at height 32 it sits at y = 8.
        if (!icon.isEmpty()) graphics.fakeItem(icon, 6, (height - 16) / 2);
    }
}
