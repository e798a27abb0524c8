package no.garnera.ultimateskyblock.credit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Implemented by item entities that remember who dropped them. */
public interface LedgerItem {
    /** Who shook this loose, or null when nobody did. */
    @Nullable UUID ultimateskyblock$droppedBy();
}
