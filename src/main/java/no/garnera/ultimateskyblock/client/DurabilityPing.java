package no.garnera.ultimateskyblock.client;

/**
 * Warns when a held or worn piece runs low on durability: the overlay line says so and a
 * quiet note plays, once per piece, resetting when the slot leaves the low band.
 */
public final class DurabilityPing {
    private DurabilityPing() {
    }

    private static final net.minecraft.world.entity.EquipmentSlot[] SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND,
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET
    };
    /** Which stack was warned about, per slot, so a worn piece is warned about once. */
    private static final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>
            WARNED = new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);
    static net.minecraft.network.chat.Component lastWarning;

    /** The low band: ten uses left or fewer, or at most a tenth of the maximum. */
    public static boolean low(net.minecraft.world.item.ItemStack item) {
        if (!item.isDamageableItem()) {
            return false;
        }
        int left = item.getMaxDamage() - item.getDamageValue();
        // Either test marks the band: a 64-use item turns low at 10 uses left, a 250-use item at
        // 25.
        return left <= 10 || left * 10 <= item.getMaxDamage();
    }

    public static void tick(net.minecraft.client.Minecraft client) {
        if (client.player == null || !no.garnera.ultimateskyblock.client.ClientConfig.get().durabilityPing) {
            // Clearing here means turning the option back on, or respawning, warns again about
            // pieces that are already low.
            WARNED.clear();
            return;
        }
        for (net.minecraft.world.entity.EquipmentSlot slot : SLOTS) {
            net.minecraft.world.item.ItemStack worn = client.player.getItemBySlot(slot);
            if (!low(worn)) {
                // Leaving the low band, by repair or an empty slot, rearms the warning for that
                // slot.
                WARNED.remove(slot);
                continue;
            }
            net.minecraft.world.item.ItemStack warned = WARNED.get(slot);
            // Compares the item type only, so a different stack of the same item in that slot is
            // not warned about again.
            if (warned == null || !net.minecraft.world.item.ItemStack.isSameItem(warned, worn)) {
                // A copy is stored so that later damage to the worn stack does not change the
                // remembered one.
                WARNED.put(slot, worn.copy());
                int left = worn.getMaxDamage() - worn.getDamageValue();
                lastWarning = net.minecraft.network.chat.Component.translatable(
                        "message.ultimateskyblock.durability_low", worn.getHoverName(), left);
                client.gui.hud.setOverlayMessage(lastWarning, false);
                client.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.35f));
            }
        }
    }

    /** The last warning shown. */
    public static net.minecraft.network.chat.Component lastWarning() {
        return lastWarning;
    }
}
