// Stand-in for Brigadier's com.mojang.brigadier.Message: text shown for an error or a suggestion tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
