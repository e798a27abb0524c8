/*
 * Carries one client inventory or chest request as an action, an integer argument and a text
 * argument. These are hand-encoded as two VarInts and a string of up to 64 characters.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Inventory and chest actions requested by the client, with an optional number and text argument.
 */
public record InventoryPayload(Action action, int arg, String text) implements CustomPacketPayload {

    /**
     * Actions travel as their ordinal, so inserting, removing or reordering constants changes
     * which action an existing number means on the other side. Only appending keeps existing
     * numbers stable.
     */
    public enum Action {
        SORT_INVENTORY,
        QUICK_STACK_NEARBY,
        FAVORITE,
        LOOT_ALL,
        DEPOSIT_ALL,
        QUICK_STACK,
        RESTOCK,
        SORT_CHEST,
        RENAME,
        FIND_NEARBY
    }

    public static final Type<InventoryPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "inventory"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryPayload> CODEC = CustomPacketPayload.codec(
            InventoryPayload::write, InventoryPayload::read);

    /**
     * Builds a request with no argument: arg is 0 and text is empty, which still encodes within
     * the 64-character limit.
     */
    public static InventoryPayload of(Action action) {
        return new InventoryPayload(action, 0, "");
    }

    // Unknown ordinals fall back to SORT_INVENTORY
    private static InventoryPayload read(RegistryFriendlyByteBuf buf) {
        int ordinal = buf.readVarInt();
        Action[] actions = Action.values();
        // With ten actions the valid ordinals are 0 to 9, so a value such as 12 or -1 takes the
        // fallback.
        Action action = ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : Action.SORT_INVENTORY;
        // Java evaluates constructor arguments left to right, so arg is read before text, matching
        // the order in which write puts them out.
        return new InventoryPayload(action, buf.readVarInt(), buf.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action.ordinal());
        buf.writeVarInt(arg);
        buf.writeUtf(text, 64);
    }

    @Override
    public Type<InventoryPayload> type() {
        return TYPE;
    }
}
