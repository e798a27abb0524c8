package no.garnera.ultimateskyblock.content;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The legacy-item migration rules. Each rule names the vanilla items it applies to, how to tell
 * this mod's item from a plain one, and the modded item to become.
 */
public final class OwnItemRules {

    /** How a stack is known to be this mod's legacy item. */
    public enum Marker { COMPONENT, DATA_KEY, DATA_PATH, BOOK, NAME_PREFIX }

    /**
     * Fields: `from` lists the source item ids. `key` is the component id, data key, book title or
     * name prefix, depending on `marker`. `extra` is used only by BOOK, as the author. `to` is the
     * successor id, or null for no successor.
     */
    public record Rule(Set<String> from, Marker marker, String key, String extra, String to) {}

    private static final String NS = "ultimateskyblock:";

    /**
     * Order matters: for a given item, the first matching rule wins. Paper therefore checks the
     * lodging component before the wanted_note and charter keys.
     */
    public static final List<Rule> RULES = List.of(
            new Rule(Set.of("minecraft:paper"), Marker.COMPONENT, NS + "lodging", "", NS + "lodging_card"),
            new Rule(Set.of("minecraft:paper"), Marker.DATA_KEY, NS + "wanted_note", "", NS + "wanted_note"),
            new Rule(Set.of("minecraft:paper"), Marker.DATA_KEY, NS + "charter", "", NS + "charter"),
            new Rule(banners(), Marker.COMPONENT, NS + "charter", "", NS + "charter"),
            new Rule(Set.of("minecraft:written_book"), Marker.DATA_PATH, "letter", "", NS + "letter"),
            new Rule(Set.of("minecraft:written_book"), Marker.BOOK, "Skyblock Guide", "The Void", NS + "guide_book"),
            new Rule(Set.of("minecraft:written_book"), Marker.BOOK, "The Run", "The Void", NS + "run_book"),
            new Rule(Set.of("minecraft:written_book"), Marker.BOOK, "On Wards", "Marrow", NS + "wards_book"),
            new Rule(Set.of("minecraft:writable_book", "minecraft:written_book"), Marker.DATA_KEY, NS + "blueprint", "", NS + "blueprint"),
            new Rule(Set.of("minecraft:iron_nugget"), Marker.DATA_KEY, NS + "cage_token", "", NS + "binding_clamp"),
            new Rule(Set.of("minecraft:iron_bars"), Marker.DATA_KEY, NS + "cage_token", "", NS + "creature_cage"),
            new Rule(Set.of("minecraft:spawner", "minecraft:trial_spawner"), Marker.DATA_KEY, NS + "cage_token", "", NS + "carried_spawner"),
            new Rule(Set.of("minecraft:barrel"), Marker.DATA_PATH, "crate", "", NS + "void_crate"),
            new Rule(Set.of("minecraft:compass"), Marker.DATA_KEY, NS + "tune", "", NS + "tuned_compass"),
            new Rule(Set.of("minecraft:farmland"), Marker.COMPONENT, NS + "terrace", "", NS + "terrace"),
            new Rule(Set.of("minecraft:farmland"), Marker.COMPONENT, NS + "terrace_field", "", NS + "terrace"),
            new Rule(Set.of("minecraft:lantern"), Marker.NAME_PREFIX, "notes.ultimateskyblock.projects.light", "", NS + "homecoming_lantern"),
            // A lead named as an animal has no successor: only its name and animal key are dropped.
            new Rule(Set.of("minecraft:lead"), Marker.NAME_PREFIX, "item.ultimateskyblock.animal_", "", null)
    );

    /** Every source item named by the rules. */
    public static final Set<String> FROM = RULES.stream()
            .flatMap(r -> r.from().stream())
            .collect(java.util.stream.Collectors.toUnmodifiableSet());

    private OwnItemRules() {}

    /**
     * Covers all 16 dye colours, so every banner colour can carry a charter component.
     */
    private static Set<String> banners() {
        return java.util.Set.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                        "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black").stream()
                .map(c -> "minecraft:" + c + "_banner")
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }
}
