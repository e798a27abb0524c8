package no.garnera.ultimateskyblock.oath;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Mastery;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillCurve;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * The Oath escalation: heirloom (12) → Grown (13) → title (14, server-wide)
 * → Oathforged (15) → capstone {@code +1} charge. Rewards are checked when a
 * player joins and when the favoured skill levels up. Each reward is marked
 * in {@link OathState} before the item is given, so it is paid only once.
 */
public final class OathTier {

    private OathTier() {
    }

    /** Item content per oath, bound at mod init. */
    private static final class Content {
        static final Map<Oath, Supplier<ItemStack>> HEIRLOOMS = new EnumMap<>(Oath.class);
        static final Map<Oath, Supplier<ItemStack>> BANNERS = new EnumMap<>(Oath.class);
    }

    private static final String SEPARATOR = " · ";

    public static final int HEIRLOOM = 12;
    public static final int GROWN = 13;
    public static final int TITLED = 14;
    public static final int OATHFORGED = 15;
    public static final int GOAL_FROM = 10;

    /** Last game time a present-reward marker was sent, per player. */
    private static final Map<UUID, Long> MARKED = new HashMap<>();

    /**
     * Checks the tiers on join and on favoured-skill level-ups, sends the
     * progress marker while the favoured skill gains, and clears the markers
     * when the server stops.
     */
    public static void register() {
        // Deferred to the server thread so the tier check runs after the join has finished, not
        // inside the connection callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> reach(handler.player)));
        Skills.listen((player, skill, xp, gained, levelUp) -> {
            Oath oath = Oaths.of(player);
            // Tiers are only checked on a real level-up of the favoured skill, not on every XP
            // gain.
            if (levelUp && oath != null && oath.favoured() == skill) {
                reach(player);
            }
            // A single gain can both level up and send a marker; the two checks are independent on
            // purpose.
            if (gained > 0 && oath != null && oath.favoured() == skill) {
                marker(player);
            }
        });
        // Markers hold game times from the stopped world, so keeping them would throttle markers
        // wrongly on the next server start.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MARKED.clear());
    }

    /** Binds this oath's heirloom item. */
    public static void heirloom(Oath oath, Supplier<ItemStack> item) {
        Content.HEIRLOOMS.put(oath, item);
    }

    /** Binds this oath's titled banner item. */
    public static void banner(Oath oath, Supplier<ItemStack> item) {
        Content.BANNERS.put(oath, item);
    }

    /** The readable goal line for the next oath level, or {@code null} outside the ladder. */
    public static @Nullable String goal(int level, long xp, int steepPercent) {
        // The array holds {nextLevel, into, span}; the format string matches GOAL_FORMAT.
        long[] goalNumbers = goalNumbers(level, xp, steepPercent);
        return goalNumbers == null ? null : String.format(Locale.ROOT,
                "Oath level %d: %,d of %,d", goalNumbers[0], goalNumbers[1], goalNumbers[2]);
    }

    /** The escalation goal as raw {@code {nextLevel, into, span}} numbers, or {@code null} outside the ladder. */
    public static long @Nullable [] goalNumbers(int level, long xp, int steepPercent) {
        // Only levels 10 to 14 have a goal; at 15 (Oathforged) and below 10 this returns null, so
        // callers must handle null.
        if (level < GOAL_FROM || level >= OATHFORGED) return null;
        // XP below the current level's threshold counts as zero progress rather than a negative
        // number.
        long into = Math.max(0, xp - SkillCurve.xpFor(level, steepPercent));
        long span = SkillCurve.xpFor(level + 1, steepPercent) - SkillCurve.xpFor(level, steepPercent);
        // Progress is capped at the span, so XP past the next threshold still reads "span of span"
        // until the level updates.
        return new long[] {level + 1, Math.min(into, span), span};
    }

    public static @Nullable String goal(int level, long xp) {
        return goal(level, xp, SkillCurve.steep());
    }

    /** Drops the present-reward markers. */
    public static void forgetMarkers() {
        MARKED.clear();
    }

    /**
     * Sends the oath telemetry marker when the favoured skill gains XP, for
     * real players at level 10 or above, no more often than
     * {@link Mastery#markerDue} allows.
     */
    private static void marker(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Fake players never get markers or an entry in MARKED.
        if (player instanceof FakePlayer) return;
        // Level 10 matches GOAL_FROM, where the oath goal ladder begins.
        if (level(player) < 10) return;
        long now = player.level().getGameTime();
        // The stored time is updated only when a marker is actually sent, so throttling is
        // measured from the last send.
        if (Mastery.markerDue(MARKED.get(player.getUUID()), now)) {
            MARKED.put(player.getUUID(), now);
            Telemetry.marker(server, "oath", player);
        }
    }

    /** Is this stack the oath's heirloom item? */
    public static boolean isHeirloom(Oath oath, ItemStack stack) {
        Supplier<ItemStack> pick = Content.HEIRLOOMS.get(oath);
        return pick != null && ItemStack.isSameItem(pick.get(), stack);
    }

    static final String GOAL_FORMAT = "Oath level %d: %,d of %,d";

    public static int level(ServerPlayer player) {
        Oath oath = Oaths.of(player);
        // Fake players and unsworn players always count as level 0, so every tier check fails for
        // them.
        return oath == null || player instanceof FakePlayer
                ? 0 : Skills.level(player, oath.favoured());
    }

    /** Sworn to the matching oath and the favoured skill at least at the given level. */
    public static boolean reached(ServerPlayer player, Oath oath, int atLevel) {
        return Oaths.sworn(player, oath) && level(player) >= atLevel;
    }

    /** The Grown reach for this oath. */
    public static boolean grown(ServerPlayer player, Oath oath) {
        return reached(player, oath, GROWN);
    }

    /** Sworn to any oath and at the capstone level. */
    public static boolean oathforged(ServerPlayer player) {
        Oath oath = Oaths.of(player);
        return oath != null && reached(player, oath, OATHFORGED);
    }

    /** Per-oath variant: sworn to this oath and at the capstone level. */
    public static boolean oathforged(ServerPlayer player, Oath oath) {
        return reached(player, oath, OATHFORGED);
    }

    /** Pure cap math: Oathforged players get one charge above the configured cap. */
    public static final class Rules {
        private Rules() {
        }

        public static int maxCharges(int configured, boolean oathforged) {
            // For example, a configured cap of 3 gives an Oathforged player 4.
            return oathforged ? configured + 1 : configured;
        }
    }

    public static int maxCharges(ServerPlayer player, Skill skill) {
        Oath oath = Oaths.of(player);
        // The extra charge applies only to the oath's favoured skill; other skills keep the
        // configured cap even for an Oathforged player.
        boolean forged = oath != null && oath.favoured() == skill && oathforged(player);
        return Rules.maxCharges(SkyblockConfig.get().capstoneMaxCharges, forged);
    }

    /** The player's oath title, or {@code null} when not sworn. */
    public static @Nullable Component title(ServerPlayer player) {
        Oath oath = Oaths.of(player);
        if (oath == null) return null;
        int level = level(player);
        // Titles are picked from the highest tier down, so a forsworn player at 14 or above still
        // shows the tier title.
        if (level >= OATHFORGED) {
            // A path-specific title wins over the oath's top title.
            Component path = OathPaths.title(player, oath);
            return path != null ? path : Component.translatable("oath.ultimateskyblock." + oath.id() + ".title.top");
        }
        if (level >= TITLED) return Component.translatable("oath.ultimateskyblock." + oath.id() + ".title.middle");
        // A forsworn player reads Unbound instead of sworn.
        if (SkillState.get(player.level().getServer()).of(player.getUUID()).forsworn())
            return Component.translatable("oath.ultimateskyblock.title.unbound");
        return Component.translatable("oath.ultimateskyblock." + oath.id() + ".title.sworn");
    }

    /** The player-list line: below the titled level a mastery title takes precedence over the oath title. */
    public static @Nullable Component tabName(ServerPlayer player) {
        // At TITLED or above, the oath title always wins over a mastery title.
        Component title = level(player) >= TITLED ? title(player) : Optional.<Component>ofNullable(Mastery.tabTitle(player)).orElseGet(() -> title(player));
        if (title == null) return null;
        return Component.empty()
                .append(player.getName())
                .append(Component.literal(SEPARATOR).withStyle(ChatFormatting.DARK_GRAY))
                .append(title.copy().withStyle(ChatFormatting.GRAY));
    }

    public static void refreshTab(ServerPlayer player) {
        // Sent to every player because the display name appears in everyone's player list.
        player.level().getServer().getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME), List.of(player)));
    }

    /**
     * Pays every tier the player has reached and not yet been given: the
     * heirloom, the title with its banner, and Oathforged. Fake players and
     * players not earning skill XP are skipped.
     */
    public static void reach(ServerPlayer player) {
        Oath oath = Oaths.of(player);
        // Every tier is skipped while the player is not sworn, is fake, or is not earning XP.
        if (oath == null || player instanceof FakePlayer) return;
        if (!Skills.earning(player)) return;
        int level = level(player);
        OathState state = OathState.get(player.level().getServer());
        // Heirloom is checked only when an item is bound, so an oath with no heirloom never gets
        // its marker and gets it later if one is bound.
        if (level >= HEIRLOOM && Content.HEIRLOOMS.containsKey(oath)
                && state.give(player.getUUID(), "heirloom:" + oath.id())) {
            give(player, Content.HEIRLOOMS.get(oath).get());
            MomentPayload.send(player, MomentPayload.Rarity.RARE,
                    Component.translatable("message.ultimateskyblock.oath_heirloom_given", oath.displayName())
                            .withStyle(ChatFormatting.GOLD));
        }
        // The title is marked and announced even when no banner is bound for the oath.
        if (level >= TITLED && state.give(player.getUUID(), "title:" + oath.id())) {
            if (Content.BANNERS.containsKey(oath)) give(player, Content.BANNERS.get(oath).get());
            MomentPayload.broadcast(player.level().getServer(), MomentPayload.Rarity.RARE,
                    Component.translatable("message.ultimateskyblock.oath_titled",
                            player.getDisplayName(), title(player)).withStyle(ChatFormatting.GOLD));
            refreshTab(player);
        }
        // Each tier has its own key, so one check can pay several tiers at once, in order, when a
        // player joins above 12.
        if (level >= OATHFORGED && state.give(player.getUUID(), "oathforged:" + oath.id())) {
            // Oathforging hones every chosen oath-tier perk of the favoured skill.
            for (Perk perk : Perk.values())
                if (perk.skill() == oath.favoured() && perk.tier() == Perk.Tier.OATH && PerkChoices.has(player, perk))
                    Honed.hone(player, perk.id());
            MomentPayload.broadcast(player.level().getServer(), MomentPayload.Rarity.RARE,
                    Component.translatable("message.ultimateskyblock.oathforged",
                            player.getDisplayName(), oath.displayName(), title(player))
                            .withStyle(ChatFormatting.GOLD));
            player.level().playSound(null, player.blockPosition(),
                    Signals.sound("toast.challenge"), SoundSource.PLAYERS, 0.8f, 1.0f);
            refreshTab(player);
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The item falls to the ground when the inventory is full, so it is never lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
    }
}
