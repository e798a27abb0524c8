// Stand-in for Minecraft's net.minecraft.server.dialog.NoticeDialog: a dialog with a single button.
package net.minecraft.server.dialog;

import net.minecraft.network.chat.CommonComponents;

import java.util.Optional;

public record NoticeDialog(CommonDialogData common, ActionButton action) implements Dialog {
    public static final ActionButton DEFAULT_ACTION = new ActionButton(CommonComponents.GUI_OK, Optional.empty(), 150, Optional.empty());
}
