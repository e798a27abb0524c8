package no.garnera.ultimateskyblock.client.trader;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Holds the skin chosen for a visitor, if any. */
public interface VisitorSkinState {
    /**
     * The $-prefixed names keep these members apart from others on the same type; null means no
     * skin has been chosen.
     */
    @Nullable Identifier ultimateskyblock$skin();

    void ultimateskyblock$setSkin(@Nullable Identifier skin);
}
