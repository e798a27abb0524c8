// Stand-in for Minecraft's net.minecraft.server.dialog.Dialog: a dialog screen shown to a player.
package net.minecraft.server.dialog;

public interface Dialog {
    CommonDialogData common();
}
