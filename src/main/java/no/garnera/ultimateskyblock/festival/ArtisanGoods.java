/*
 * Marks item stacks as smoked through a registered Boolean data component, which is saved with the
 * stack and synced to clients, and handles sales of goods to a wandering trader. The tooltip line
 * for marked stacks only appears once register has run. When a good is sold, sold labels the
 * offer's first cost, emits a minor cue at the trader's position and passes the label and the
 * trading player to telemetry.
 */
package no.garnera.ultimateskyblock.festival;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.VisTelemetry;

/**
 * Artisan goods: a persistent, network-synced "smoked" marker component on item stacks,
 * and the bookkeeping done when such goods are sold to a wandering trader.
 */
public final class ArtisanGoods {
    /**
     * Registration runs in the static initialiser when the class first loads. The persistent codec
     * keeps the marker across saves, and network sync lets clients see it and render the tooltip.
     */
    public static final DataComponentType<Boolean> SMOKED = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "smoked"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());

    private ArtisanGoods() {
    }

    /** Adds a grey tooltip line to every stack that carries the smoked component. */
    public static void register() {
        // The provider ignores the component's value, so the line shows on any stack that has the
        // component at all.
        ItemComponentTooltipProviderRegistry.addLast(SMOKED,
                (smoked) -> (context, consumer, flag, components) -> consumer.accept(
                        Component.translatable("artisan.ultimateskyblock.smoked.tip").withStyle(ChatFormatting.GRAY)));
    }

    public static boolean isSmoked(ItemStack stack) {
        // Stacks without the component count as not smoked.
        return stack.getOrDefault(SMOKED, false);
    }

    public static void sold(ServerLevel level, WanderingTrader trader, MerchantOffer offer) {
        ItemStack paid = offer.getCostA();
        // Any smoked stack is reported as "smoked_fillet" whatever its item; other stacks use only
        // the registry path, so minecraft:cod is reported as "cod".
        String good = isSmoked(paid) ? "smoked_fillet"
                : BuiltInRegistries.ITEM.getKey(paid.getItem()).getPath();
        Cues.emit(level, trader.blockPosition(), "MINOR", "food.artisan");
        // buyer is null when nobody is trading or the trader is not a server player, and telemetry
        // then receives null.
        ServerPlayer buyer = trader.getTradingPlayer() instanceof ServerPlayer p ? p : null;
        VisTelemetry.artisan(level.getServer(), good, buyer);
    }
}
