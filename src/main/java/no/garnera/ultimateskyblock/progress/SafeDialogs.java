/*
 * Builds a dialog page that falls back to a notice dialog when there are no action buttons, using
 * the exit button, or the default notice action if absent, as its one button.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.NoticeDialog;

public final class SafeDialogs {

    private SafeDialogs() {
    }

    /**
     * Columns are used only in the multi-action case; an empty list ignores them.
     */
    public static Dialog page(CommonDialogData common, List<ActionButton> actions, Optional<ActionButton> exit, int columns) {
        return actions.isEmpty()
                ? new NoticeDialog(common, exit.orElse(NoticeDialog.DEFAULT_ACTION))
                : new MultiActionDialog(common, actions, exit, columns);
    }
}
