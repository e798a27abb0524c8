// Stand-in for Minecraft's net.minecraft.server.dialog.MultiActionDialog: a dialog with several buttons in columns.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

public record MultiActionDialog(CommonDialogData common, List<ActionButton> actions, Optional<ActionButton> exitAction, int columns)
        implements Dialog {
}
