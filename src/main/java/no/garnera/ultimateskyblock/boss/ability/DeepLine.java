package no.garnera.ultimateskyblock.boss.ability;

import com.mojang.serialization.Codec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Use a Deep Line while holding a fishing rod in the other hand to string the rod.
 * A strung rod is marked with {@link #STRUNG}, shows a strung model and a lore line,
 * and gets extra levels from {@code deepLineTierStep}.
 */
public class DeepLine extends Item {
    /** Persists "this rod is strung" state. */
    public static final DataComponentType<Boolean> STRUNG = Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "deep_line"),
        DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build());

    /** Item model id of the strung rod. */
    public static final Identifier ROD_MODEL = Identifier.fromNamespaceAndPath(
        "ultimateskyblock", "deep_line_rod");

    public DeepLine(Properties properties) {
        super(properties);
    }

    public static void register() {
        // class-load triggers DataComponentType.register
    }

    /** Whether {@code rod} currently has the strung component. */
    public static boolean on(ItemStack rod) {
        // A missing component counts as not strung, the same as an explicit false.
        return !rod.isEmpty() && Boolean.TRUE.equals(rod.get(STRUNG));
    }

    /** Extra levels for this rod: the configured step (at least 0) when strung and bosses are on, 0 otherwise. */
    public static int levels(ItemStack rod) {
        // Turning bosses off drops the bonus without touching the stored marker, so turning them
        // back on restores it.
        if (!on(rod) || !SkyblockConfig.get().bossesEnabled) return 0;
        // A negative configured step is clamped to 0 so a strung rod never loses levels.
        return Math.max(0, SkyblockConfig.get().deepLineTierStep);
    }

    /**
     * Strings {@code rod} in place: stamps {@link #STRUNG}, swaps the {@code item_model}
     * component for the strung variant and adds a lore line.
     * No-op if the stack isn't a fishing rod or is already strung.
     * @return whether the rod was strung
     */
    public static boolean string(ItemStack rod) {
        // The already-strung check keeps a second call from adding a duplicate lore line.
        if (!rod.is(Items.FISHING_ROD) || on(rod)) return false;
        rod.set(STRUNG, true);
        // Replaces the model rather than adding a variant, which is why unstring has to put the
        // default back.
        rod.set(DataComponents.ITEM_MODEL, ROD_MODEL);
        // visible marker too (lore line)
        ItemLore lore = rod.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        rod.set(DataComponents.LORE, lore.withLineAdded(
            Component.translatable("boss.ultimateskyblock.deep_line_lore")
                .withStyle(ChatFormatting.AQUA)));
        return true;
    }

    /** Reverses part of {@link #string}: clears the marker and restores the item's default model. */
    public static void unstring(ItemStack rod) {
        // Only the marker and model are reverted; the lore line added by string stays on the
        // stack.
        rod.remove(STRUNG);
        // restore the vanilla fishing-rod model: the rod's own item's default item_model.
        rod.set(DataComponents.ITEM_MODEL, new ItemStack(rod.getItem()).get(DataComponents.ITEM_MODEL));
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // strings the fishing rod held in the other hand
        ItemStack self = player.getItemInHand(hand);
        InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack other = player.getItemInHand(otherHand);
        // Without a rod in the other hand the Deep Line is not consumed and the use passes on.
        if (!other.is(Items.FISHING_ROD)) {
            if (player instanceof ServerPlayer sp) {
                Overlay.send(sp, Component.translatable(
                    "boss.ultimateskyblock.deep_line_hold_rod").withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.PASS;
        }
        // An already strung rod also passes, so the Deep Line is kept.
        if (on(other)) {
            if (player instanceof ServerPlayer sp) {
                Overlay.send(sp, Component.translatable(
                    "boss.ultimateskyblock.deep_line_already").withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.PASS;
        }
        // Stringing and consuming happen only on the server; the client still returns SUCCESS so
        // the hand animation plays.
        if (player instanceof ServerPlayer sp) {
            string(other);
            // Consumed only after the rod is strung, one item per use.
            self.consume(1, player);
            Overlay.send(sp, Component.translatable(
                "boss.ultimateskyblock.deep_line_strung").withStyle(ChatFormatting.AQUA));
        }
        return InteractionResult.SUCCESS;
    }
}
