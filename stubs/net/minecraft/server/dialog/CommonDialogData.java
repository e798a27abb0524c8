// Stand-in for Minecraft's net.minecraft.server.dialog.CommonDialogData: title and body shared by all dialogs.
package net.minecraft.server.dialog;

import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.Optional;

public record CommonDialogData(Component title, Optional<Component> externalTitle, boolean canCloseWithEscape,
                               boolean pause, Object afterAction, List<?> body, List<?> inputs) {
}
