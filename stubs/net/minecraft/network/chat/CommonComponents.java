// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: shared components.
package net.minecraft.network.chat;

/**
 * Holds only a handful of the constants Minecraft's CommonComponents defines; the others are
 * absent from this stub.
 */
public final class CommonComponents {
    private CommonComponents() {}

    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");

    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(NARRATION_SEPARATOR);
            out.append(parts[i]);
        }
        return out;
    }
}
