/*
 * Sells a fixed list of offers for the hunt marks kept in HuntState. show draws one row per offer,
 * clickable only when the player's marks cover the price and wired to the "skyblock hunt buy <id>"
 * command. buy checks the balance, then runs the offer's effect or hands over its item, and only
 * once that succeeds spends the marks, refreshes the bestiary and plays a sound. Every message
 * goes through say, which shows it at once and also keeps the player's latest one in SAID, so the
 * next show prints it once at the top of the page.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.trader.Beastmonger;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/**
 * The hunt shop: offers bought with a player's hunt marks, priced from the config and shown as
 * one dressed list on the hunt board.
 */
public final class HuntShop {
    /**
     * Width handed to every text block and disabled button on the shop page.
     */
    private static final int WIDE = 300;

    /**
     * Declaration order is the order the rows appear in show; price and stack are switch
     * expressions over every constant, so a new constant needs a case in both before it compiles.
     */
    public enum Offer {
        HORN, BELL, NOTE, BOTTLES, BOOK, NAME_TAG, GILDED_PLINTH, FANG, ANTLERS, PAW, OMINOUS_BOTTLE, SEND_FOR_MIRA, MIRAS_PEN;
        /**
         * Lower-cased constant name, e.g. NAME_TAG becomes "name_tag"; it forms the buy command,
         * the translation keys and the value byId matches.
         */
        private final String id = name().toLowerCase(java.util.Locale.ROOT);

        public String id() {
            return id;
        }

        /** The bell has its own price once a red moon has been survived. */
        public int price(MinecraftServer server) {
            // moon() is null until a moon has been recorded, so the bell keeps its base price
            // until then; any other offer always falls through to price().
            return this == BELL && HuntState.get(server).moon() != null
                    && HuntState.get(server).moon().survivedOnce()
                    ? no.garnera.ultimateskyblock.SkyblockConfig.get().huntShopBellAfterSurvive
                    : price();
        }

        /**
         * Base price straight from the config; the three banner patterns share one price.
         */
        public int price() {
            var c = no.garnera.ultimateskyblock.SkyblockConfig.get();
            return switch (this) {
                case HORN -> c.huntShopHorn;
                case BELL -> c.huntShopBell;
                case NOTE -> c.huntShopNote;
                case BOTTLES -> c.huntShopBottles;
                case BOOK -> c.huntShopBook;
                case NAME_TAG -> c.huntShopNameTag;
                case GILDED_PLINTH -> c.huntShopGildedPlinth;
                case FANG, ANTLERS, PAW -> c.huntShopPattern;
                case OMINOUS_BOTTLE -> c.huntShopOminousBottle;
                case SEND_FOR_MIRA -> c.huntShopSendForMira;
                case MIRAS_PEN -> c.huntShopMirasPen;
            };
        }

        /**
         * An empty stack marks an effect purchase: buy's default branch hands this stack over, and
         * show swaps in the hunt board icon for it.
         */
        public net.minecraft.world.item.ItemStack stack() {
            return switch (this) {
                case HORN -> new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModItems.CALLING_HORN);
                case BELL, NOTE -> net.minecraft.world.item.ItemStack.EMPTY; // effect purchases
                case BOTTLES -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE, 8);
                case BOOK -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOOK); // enchanted at purchase
                case NAME_TAG -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NAME_TAG);
                case GILDED_PLINTH -> new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModBlocks.GILDED_TROPHY_PLINTH);
                case FANG -> new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModItems.HUNT_FANG_BANNER_PATTERN);
                case ANTLERS -> new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModItems.HUNT_ANTLERS_BANNER_PATTERN);
                case PAW -> new net.minecraft.world.item.ItemStack(no.garnera.ultimateskyblock.content.ModItems.HUNT_PAW_BANNER_PATTERN);
                case OMINOUS_BOTTLE -> {
                    // Amplifier one below the configured raid bottle level, never below zero.
                    var b = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OMINOUS_BOTTLE);
                    // For example a configured raid bottle level of 3 gives amplifier 2, while
                    // levels 0 and 1 both give 0.
                    b.set(net.minecraft.core.component.DataComponents.OMINOUS_BOTTLE_AMPLIFIER,
                            new net.minecraft.world.item.component.OminousBottleAmplifier(
                                    java.lang.Math.max(0,
                                            no.garnera.ultimateskyblock.SkyblockConfig.get().raidBottleLevel - 1)));
                    yield b;
                }
                // Mira's services are effect purchases too.
                case SEND_FOR_MIRA, MIRAS_PEN -> net.minecraft.world.item.ItemStack.EMPTY;
            };
        }

        /**
         * Linear, case-sensitive scan over the constants; "horn" finds HORN, but "HORN" or an
         * unknown id gives null.
         */
        public static @Nullable Offer byId(String id) {
            for (Offer o : values()) {
                if (o.id.equals(id)) {
                    return o;
                }
            }
            return null;
        }
    }

    /** What the last purchase said, shown once when the shop is opened again. */
    private static final Map<UUID, Component> SAID = new HashMap<>();

    private HuntShop() {
    }

    /** Not persisted: stored shop messages are dropped when the server stops. */
    static void register() {
        // SAID is static, so without this hook messages from one server run would still be waiting
        // when another server starts in the same JVM.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> SAID.clear());
    }

    /** Buy an offer with marks: charges the price, grants the good, returns whether it sold. */
    public static boolean buy(ServerPlayer player, Offer offer) {
        // price(server) rather than price(), so the bell's after-survival price is the one checked
        // and charged.
        var server = player.level().getServer();
        HuntState hunt = HuntState.get(server);
        int price = offer.price(server);
        // E.g. with 5 marks and a price of 8 the player gets the shortfall message with both
        // numbers, and nothing is changed.
        if (hunt.marks(player.getUUID()) < price) {
            say(player, Component.translatable("message.ultimateskyblock.hunt_short", price,
                    hunt.marks(player.getUUID())).withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Default success line; NOTE replaces it with the kind's name and hint.
        Component said = Component.translatable("message.ultimateskyblock.hunt_bought",
                Component.translatable("hunt.ultimateskyblock.shop." + offer.id()), price)
                .withStyle(ChatFormatting.GOLD);
        // Every branch that returns false leaves marks untouched, because spending happens only
        // after the switch.
        switch (offer) {
            case BELL -> {
                // Nothing is charged unless the bell actually rang.
                var rang = no.garnera.ultimateskyblock.bestiary.RedMoon.tryRing(server);
                // Only RANG goes on to charge; SILENT explains with the configured bell night
                // count, and any other outcome refuses without a message.
                if (rang != no.garnera.ultimateskyblock.bestiary.RedMoon.Ring.RANG) {
                    if (rang == no.garnera.ultimateskyblock.bestiary.RedMoon.Ring.SILENT) {
                        say(player, Component.translatable("message.ultimateskyblock.hunt_bell_silent",
                                no.garnera.ultimateskyblock.SkyblockConfig.get().redMoonBellNights)
                                .withStyle(ChatFormatting.GRAY));
                    }
                    return false;
                }
            }
            case NOTE -> {
                // Marks a random unsighted kind as sighted and names its hint; nothing is charged
                // when every kind is already known.
                String kind = unseen(server, player);
                if (kind == null) {
                    say(player, Component.translatable("message.ultimateskyblock.hunt_note_none")
                            .withStyle(ChatFormatting.GRAY));
                    return false;
                }
                // The sighting is recorded team-wide, not just for this player.
                no.garnera.ultimateskyblock.team.TeamState.get(server)
                        .addDistinct("bestiary_sighted", kind);
                // A kind that doesn't parse as an identifier is used whole in the hint key; e.g.
                // "minecraft:zombie" gives "bestiary.ultimateskyblock.page.zombie.hint".
                net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(kind);
                said = Component.translatable("message.ultimateskyblock.hunt_note",
                        BestiaryData.name(kind), Component.translatable("bestiary.ultimateskyblock.page."
                                + (id == null ? kind : id.getPath()) + ".hint")).withStyle(ChatFormatting.GOLD);
            }
            // If the enchantment registry has no entry for the random-loot tag, an empty stream of
            // candidates is passed.
            case BOOK ->
                // A book enchanted fresh per purchase at the configured level, from the random-loot enchantments.
                Trophies.give(player, net.minecraft.world.item.enchantment.EnchantmentHelper.enchantItem(
                        player.getRandom(), offer.stack(),
                        no.garnera.ultimateskyblock.SkyblockConfig.get().huntShopBookLevels,
                        server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                                .get(net.minecraft.tags.EnchantmentTags.ON_RANDOM_LOOT)
                                .map(net.minecraft.core.HolderSet::stream).orElse(java.util.stream.Stream.empty())));
            case OMINOUS_BOTTLE -> {
                // Refused while the raids won't sell another bottle yet; a sale is reported back to them.
                if (!no.garnera.ultimateskyblock.raid.Raids.canSellBottle(server)) {
                    say(player, Component.translatable("raid.ultimateskyblock.bottle_wait",
                            no.garnera.ultimateskyblock.raid.Raids.bottleGapDays(server))
                            .withStyle(ChatFormatting.GRAY));
                    return false;
                }
                Trophies.give(player, offer.stack());
                // The raids are told about the sale only after the bottle has been given.
                no.garnera.ultimateskyblock.raid.Raids.bottleSold(server);
            }
            case SEND_FOR_MIRA -> {
                // A failed summon refuses the sale with the "away" message.
                if (!Visitors.summon(server, Persona.MIRA)) {
                    say(player, Component.translatable("message.ultimateskyblock.hunt_mira_away")
                            .withStyle(ChatFormatting.GRAY));
                    return false;
                }
            }
            case MIRAS_PEN -> {
                if (!Beastmonger.gift(server, player)) {
                    // The message depends on whether Mira has been unlocked.
                    boolean met = TraderState.get(server).unlocked(Persona.MIRA);
                    say(player, Component.translatable(met
                            ? "message.ultimateskyblock.hunt_mira_nowhere"
                            : "message.ultimateskyblock.hunt_mira_away").withStyle(ChatFormatting.GRAY));
                    return false;
                }
            }
            // Covers HORN, BOTTLES, NAME_TAG, GILDED_PLINTH and the three banner patterns, which
            // are plain item handovers.
            default -> {
                Trophies.give(player, offer.stack());
            }
        }
        // The balance passed the check at the top, so the player had at least the price at that
        // point.
        hunt.spendMarks(player.getUUID(), price);
        // Refresh the bestiary so a purchase shows there at once.
        Bestiary.refresh(server);
        Tells.hear(player, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1f);
        say(player, said);
        return true;
    }

    /** Shows the line live and keeps it for the shop's next opening. */
    private static void say(ServerPlayer player, Component line) {
        // Only the latest line per player is kept, since put replaces any earlier one.
        no.garnera.ultimateskyblock.ui.Overlay.send(player, line);
        SAID.put(player.getUUID(), line);
    }

    /** A random bestiary kind not yet sighted, or null when every kind is known. */
    private static @Nullable String unseen(MinecraftServer server, ServerPlayer player) {
        // Candidates are every kind in the bestiary data whose key is not in the sighted set.
        var sighted = Sightings.sighted(server);
        List<String> open = new ArrayList<>();
        for (String kind : no.garnera.ultimateskyblock.bestiary.BestiaryData.all().keySet()) {
            if (!sighted.contains(kind)) {
                open.add(kind);
            }
        }
        open.sort(String::compareTo); // sorted so the draw doesn't depend on map order
        // Uniform pick from the sorted list, drawn with the player's random source.
        return open.isEmpty() ? null : open.get(player.getRandom().nextInt(open.size()));
    }

    /** Renders the shop page with the hunt board's skin. */
    public static void show(ServerPlayer player) {
        List<PageButton> actions = new ArrayList<>();
        // Each row compares this balance with the offer's current price, the bell's after-survival
        // price included.
        int have = HuntState.get(player.level().getServer()).marks(player.getUUID());
        net.minecraft.resources.Identifier markIcon = net.minecraft.resources.Identifier
                .fromNamespaceAndPath("ultimateskyblock", "hunt_board");
        for (Offer offer : Offer.values()) {
            int price = offer.price(player.level().getServer());
            var shown = offer.stack();
            // Effect purchases show the hunt board icon; items show their own registry id.
            net.minecraft.resources.Identifier icon = shown.isEmpty()
                    ? markIcon
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(shown.getItem());
            // Affordable offers get a live button that runs the buy command. Others get a disabled
            // row that states the marks held against the price. Both carry the same icon, stack
            // count and a single mark cost line.
            actions.add((have >= price
                    ? HuntBoard.button(Component.translatable("hunt.ultimateskyblock.shop." + offer.id()),
                    Component.translatable("hunt.ultimateskyblock.shop." + offer.id() + ".tip"),
                    "skyblock hunt buy " + offer.id())
                    : Pages.disabled(Component.translatable("hunt.ultimateskyblock.shop." + offer.id()),
                    Component.translatable("screen.ultimateskyblock.ledger.short_of",
                            Component.translatable("screen.ultimateskyblock.ledger.hunt.marks"), have, price), WIDE))
                    .withDress(PageButton.Dress.row(icon, shown.getCount(), Component.empty())
                            .withCosts(java.util.List.of(new PageButton.Cost(markIcon, price, have,
                                    Component.translatable("screen.ultimateskyblock.ledger.hunt.marks"))))));
        }
        actions.add(HuntBoard.button(Component.translatable("hunt.ultimateskyblock.back"), null, "skyblock hunt"));
        int marks = HuntState.get(player.level().getServer()).marks(player.getUUID());
        List<PageBlock> body = new ArrayList<>();
        // remove, not get, so the stored line appears on this opening only.
        Component said = SAID.remove(player.getUUID());
        if (said != null) {
            body.add(new PageBlock.Text(said, WIDE)); // the last purchase's message, once
        }
        body.add(new PageBlock.Text(Component.translatable("hunt.ultimateskyblock.shop_body"), WIDE));
        Pages.choose(player, "hunt_board",
                Component.translatable("hunt.ultimateskyblock.shop_title", marks), body, actions,
                1, null);
    }
}
