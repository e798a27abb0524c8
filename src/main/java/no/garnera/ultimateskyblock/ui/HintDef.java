package no.garnera.ultimateskyblock.ui;

import java.util.List;

/** One line of the hint table: where it stands, what sets it off, what it points at. */
public record HintDef(
        String id,
        String system,
        int beat, // Orientation ladder rung (0 = none).
        String trigger,
        String icon,
        String deed,
        List<String> keys,
        List<String> requires) {}
