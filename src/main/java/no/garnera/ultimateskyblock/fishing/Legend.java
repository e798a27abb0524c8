package no.garnera.ultimateskyblock.fishing;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;

import org.jspecify.annotations.Nullable;

/**
 * The legendary catches: each has a stable id, a colour and a keepsake item, and lands as an
 * {@link VoidFishing.Category#LEGEND} outcome.
 */
public enum Legend {
    /**
     * Ids are saved in journal pages and records, so changing one orphans saved legends; the
     * colour is a packed 0xRRGGBB value.
     */
    FERRYMAN("the_ferryman", 0xB8F4FF),
    OLD_HUNGRY("old_hungry", 0xE8D8A8),
    LANTERN_WHALE("the_lantern_whale", 0x7FE8F0),
    HOLLOW_KING("the_hollow_king", 0xD8B4FE),
    COIL("the_coil", 0x5FD0B8),
    BELL("the_drowned_bell", 0x9FB8D8),
    DUTCHMAN("the_dutchmans_lamp", 0xE8C070),
    WISP("the_wisp", 0x7FB0FF);

    /** The five core legends. */
    public static final List<Legend> CORE = List.of(
            FERRYMAN, OLD_HUNGRY, LANTERN_WHALE, HOLLOW_KING, COIL);

    private final String id;
    private final int colour;

    Legend(String id, int colour) {
        this.id = id;
        this.colour = colour;
    }

    /** The stable id pages and records carry. */
    public String id() { return id; }

    public int colour() { return colour; }

    /** The translatable proper name. */
    public Component displayName() {
        return Component.translatable("legend.ultimateskyblock." + id);
    }

    /** The keepsake item that lands for this legend. */
    public Item keepsake() {
        // Each keepsake must be distinct from the others, or of could map an outcome to the wrong
        // legend.
        return switch (this) {
            case FERRYMAN -> ModItems.FERRYMANS_LANTERN;
            case OLD_HUNGRY -> ModBlocks.OLD_HUNGRYS_JAW.asItem();
            case LANTERN_WHALE -> ModBlocks.WHALE_LANTERN.asItem();
            case HOLLOW_KING -> ModItems.HOLLOW_CROWN;
            case COIL -> ModItems.COIL_SCALE;
            case BELL -> ModBlocks.DROWNED_BELL.asItem();
            case DUTCHMAN -> ModBlocks.DUTCHMANS_LAMP.asItem();
            case WISP -> ModBlocks.WISP_JAR.asItem();
        };
    }

    /** This legend as an outcome: its keepsake, named after it. */
    public VoidFishing.Outcome outcome() {
        ItemStack keepsake = new ItemStack(keepsake());
        keepsake.set(DataComponents.CUSTOM_NAME, displayName());
        return new VoidFishing.Outcome(VoidFishing.Category.LEGEND, List.of(keepsake),
                null, null, false);
    }

    /** Which legend an outcome carries, if any. */
    public static @Nullable Legend of(VoidFishing.@Nullable Outcome o) {
        // Identifies the legend only by the first item's type, not its custom name.
        if (o == null || o.category() != VoidFishing.Category.LEGEND || o.items().isEmpty()) return null;
        for (Legend l : values()) {
            if (o.items().get(0).is(l.keepsake())) return l;
        }
        return null;
    }

    /** Resolve an id, or the lower-case enum name, back to its legend. */
    public static @Nullable Legend byId(String id) {
        // Accepts both forms, e.g. "the_coil" or "coil" for COIL.
        for (Legend l : values()) if (l.id.equals(id) || l.name().toLowerCase(Locale.ROOT).equals(id)) return l;
        return null;
    }
}
