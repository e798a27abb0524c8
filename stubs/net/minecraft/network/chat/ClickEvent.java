// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking a piece of text does.
package net.minecraft.network.chat;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import java.net.URI;
import java.util.Optional;

/**
 * Declares no action() or codec, unlike Minecraft's ClickEvent and its records.
 */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}
    record OpenFile(String path) implements ClickEvent {}
    record RunCommand(String command) implements ClickEvent {}
    record SuggestCommand(String command) implements ClickEvent {}
    record ChangePage(int page) implements ClickEvent {}
    record CopyToClipboard(String value) implements ClickEvent {}
    record ShowDialog(net.minecraft.core.Holder<net.minecraft.server.dialog.Dialog> dialog) implements ClickEvent {}
    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent {}
}
