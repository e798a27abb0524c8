package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The dig draw: replaces the loot with the next card of the deck's seeded order, or a common item.
 * Far digs draw from the deck's "_far" variant first, skipping letters already found. */
public record CrewDeckFunction(String deck) implements LootItemFunction {
    /** State-key suffix for a deck's carried heard-card. */
    public static final String HEARD_AT = "#heard_at";

    public static final MapCodec<CrewDeckFunction> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(Codec.STRING.fieldOf("deck").forGetter(CrewDeckFunction::deck)).apply(i, CrewDeckFunction::new));

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "crew_deck"), MAP_CODEC);
    }

    @Override
    public MapCodec<CrewDeckFunction> codec() {
        return MAP_CODEC;
    }

    @Override
    public ItemStack apply(final ItemStack stack, final LootContext context) {
        final ServerLevel level = context.getLevel();
        final MinecraftServer server = level.getServer();
        final DeckData.Deck data = DeckData.get(deck);
        final boolean lore = LetterRules.LORE_DECKS.contains(deck);
        final boolean on = lore ? Letters.on()
                : SkyblockConfig.get().digEnabled;
        if (!on || !SkyblockState.isSkyblock(server) || data == null) {
            return fallback();
        }
        final LoreState state = LoreState.get(server);
        // A far digger pulls the far deck's next card first.
        final ItemStack far = lore ? null : far(level, context, state);
        if (far != null) {
            return far;
        }
        final int drawn = state.drawn(deck);
        // The order depends on the world seed and the remembered heard position, so it stays the
        // same across draws and restarts while drawn walks through it.
        final CrewDeck.Draw draw = CrewDeck.draw(data.order(level.getSeed(), heardAt(state, data, drawn)), drawn,
                data.commons().size(), context.getRandom().nextLong());
        // A negative index means the draw produced nothing, and the fallback item is used instead.
        if (draw.index() < 0) {
            return fallback();
        }
        final ItemStack out = draw.common() ? data.commons().get(draw.index()).copy() : data.card(draw.index());
        if (!draw.common()) {
            // This writes drawn + 1 from the value read before the draw, so the counter advances
            // by exactly one per card.
            state.update(s -> s.draw(deck, drawn + 1)); // commons repeat; only deck cards advance the deck
        }
        Digs.drew(level, context.getOptional(LootContextParams.ORIGIN), deck, draw.common(), out);
        return out;
    }

    /** The far deck's next card, skipping found letters; null = not far enough out (or deck spent). */
    private @Nullable ItemStack far(final ServerLevel level, final LootContext context, final LoreState state) {
        final DeckData.Deck far = DeckData.get(deck + "_far");
        // The ring value must be 2 or more; closer digs get null here and use the ordinary deck.
        if (far == null || IsletRingCondition.ring(context) < 2) {
            return null;
        }
        final String name = deck + "_far";
        final int drawn = state.drawn(name);
        final Set<String> found = state.found();
        final CrewDeck.Dealt dealt =
                CrewDeck.deal(
                        CrewDeck.inOrder(far.cards().size()),
                        drawn, i -> far.skipped(i, found));
        // The counter is saved even when no card comes back, so skipped found letters aren't
        // scanned again.
        if (dealt.drawn() != drawn) {
            state.update(s -> s.draw(name, dealt.drawn()));
        }
        if (dealt.draw().index() < 0) {
            return null; // the far deck is empty; fall through to the ordinary draw
        }
        final ItemStack out = far.card(dealt.draw().index());
        Digs.drew(level, context.getOptional(LootContextParams.ORIGIN), deck, true, out);
        return out;
    }

    /** The draw position where the deck's heard-card is inserted (0 when the deck has none); fixed on
        first read and remembered in the lore state. */
    private int heardAt(final LoreState state, final DeckData.Deck data, final int drawn) {
        if (data.heard() < 0) {
            return 0;
        }
        final String key = deck + HEARD_AT;
        final int at = state.drawn(key);
        // A stored 0 means unset. Seeding with at least 1 keeps a first-draw value of 0 from being
        // mistaken for unset, for example drawn 0 stores 1.
        if (at == 0) {
            final int seeded = Math.max(1, drawn);
            state.update(s -> s.draw(key, seeded));
            return seeded;
        }
        return at;
    }

    private ItemStack fallback() {
        // Chest decks fall back to an empty stack, other decks to a bone.
        return LetterRules.CHEST_DECKS.contains(deck)
                ? ItemStack.EMPTY : new ItemStack(Items.BONE);
    }
}
