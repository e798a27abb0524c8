package no.garnera.ultimateskyblock.lore;

import java.util.List;

/** One authored connection: two chronicle pages and the imprints that prove it. */
public record Link(String id, String a, String b, List<String> atoms, String lineKey) {}
