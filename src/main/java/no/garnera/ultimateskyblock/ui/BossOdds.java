/*
 * Builds a per-player snapshot of every boss's drop table and turns it into chat components for
 * the boss screen. `of` walks the boss definitions in order. Bosses that are not live, or not yet
 * seen, become empty placeholders. The rest get one RowView per drop row, holding the table
 * chance, the player's current chance, and crew, heat and spare-material flags. The formatters
 * (right, name, icon, head, foot, cadence) read only those records, the boss definitions and the
 * item registry, and share the key prefix K. `paid` gates each row: if its backing item is not
 * registered, the row shows an unpaid text and a paper icon.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.boss.DropRules;
import no.garnera.ultimateskyblock.boss.DropState;
import no.garnera.ultimateskyblock.boss.Drops;
import no.garnera.ultimateskyblock.boss.KnownRecipes;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.team.TeamState;

public final class BossOdds {

    private static final String K = "knowledge.ultimateskyblock.boss.";
    /**
     * Length of one in-game day in ticks; cadence rounds the remaining ticks up to whole days with
     * it.
     */
    private static final long DAY = 24000L;

    public static final int MAX_ENTRIES = 16;

    public static final int MAX_ROWS = 8;

    /**
     * Each state reveals more than the last: UNSEEN shows only the rumour and tier, SEEN adds the
     * location and base odds, and KNOWN adds kills, current odds and roll timing.
     */
    public enum State { UNSEEN, SEEN, KNOWN }

    /**
     * base is the table chance and now is the player's current chance from Drops.chanceNow. sureBy
     * is shown next to the current odds only when positive. min and max are printed only for
     * ALWAYS rows.
     */
    public record RowView(String item, Drops.Rarity rarity, double base, double now,
            int sureBy, int min, int max) {
        /**
         * Rows built without counts default to exactly one item.
         */
        public RowView(String item, Drops.Rarity rarity, double base, double now, int sureBy) {
            this(item, rarity, base, now, sureBy, 1, 1);
        }
    }

    /**
     * rollsAgainAt is a game time in ticks, where 0 means rolls now and Long.MAX_VALUE means gated
     * by tier (see cadence). spareMaterial is 0 whenever DropRules.spare holds for the crew.
     */
    public record Entry(String bossId, State state, int kills, boolean ownsAbility,
            List<RowView> rows, long rollsAgainAt, boolean heat, int spareMaterial) {
        /**
         * Older callers get no heat and no spare material.
         */
        public Entry(String bossId, State state, int kills, boolean ownsAbility,
                List<RowView> rows, long rollsAgainAt) {
            this(bossId, state, kills, ownsAbility, rows, rollsAgainAt, false, 0);
        }
    }

    private BossOdds() {}

    /**
     * A contribution outranks a sighting, so state(false, true) is KNOWN: a kill unlocks full
     * details even without a recorded sighting.
     */
    public static State state(boolean seen, boolean contributed) {
        return contributed ? State.KNOWN : seen ? State.SEEN : State.UNSEEN;
    }

    public static boolean shows(Bosses.Def def) {
        return def.live();
    }

    /**
     * The same empty entry stands for hidden and unseen bosses, so the two look identical to
     * whoever receives them.
     */
    public static Entry unbuilt(String bossId) {
        return new Entry(bossId, State.UNSEEN, 0, false, List.of(), 0L, false, 0);
    }

    /**
     * Returns one entry per Bosses.all() definition, in that order, as an unmodifiable list.
     */
    public static List<Entry> of(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Set<String> seen = player.getAttachedOrElse(Hints.STATE, HintState.EMPTY).bossesSeen();
        List<Entry> out = new ArrayList<>();
        for (Bosses.Def def : Bosses.all()) {
            if (!BossOdds.shows(def)) {
                out.add(unbuilt(def.id()));
                continue;
            }
            int kills = Drops.kills(player, def.id());
            // Any kill at all counts as having contributed.
            State state = state(seen.contains(def.id()), kills > 0);
            if (state == State.UNSEEN) {
                out.add(unbuilt(def.id()));
                continue;
            }

            List<RowView> rows = new ArrayList<>();
            for (Drops.Row row : Drops.rows(def.id())) {
                rows.add(new RowView(row.item(), row.rarity(), row.chance(),
                        Drops.chanceNow(player, def.id(), row), Drops.sureBy(player, def.id(), row),
                        row.min(), row.max()));
            }
            boolean owns = Drops.owns(player, def.id());
            // Owners start from the saved owners of this boss, and every online real player who
            // knows the recipe is added. The set drops duplicates, and fake players are skipped so
            // they never count as owners.
            Set<java.util.UUID> owners = new LinkedHashSet<>(DropState.get(server).owners(def.id()));
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                if (online instanceof FakePlayer) continue;
                if (KnownRecipes.knows(online, def)) owners.add(online.getUUID());
            }
            // Crew is every team member, stored as UUID strings, plus the viewer; the viewer is
            // added even if already a member, which the set absorbs.
            Set<java.util.UUID> crew = new LinkedHashSet<>();
            TeamState.get(server).members().forEach(m -> crew.add(java.util.UUID.fromString(m)));
            crew.add(player.getUUID());
            // Spare material is offered only when DropRules.spare rejects this owner/crew pair,
            // and the configured amount is clamped at zero, so a config of -5 yields 0.
            int spareMaterial = DropRules.spare(owners, crew) ? 0
                    : Math.max(0, SkyblockConfig.get().bossSpareMaterial);
            // Heat is on when the pact heat reaches the configured minimum; equality counts.
            boolean heat = Pacts.heat(server) >= SkyblockConfig.get().bossHeatMin;
            out.add(new Entry(def.id(), state, kills, owns, List.copyOf(rows),
                    Bosses.rollsAgainAt(server, def.id()), heat, spareMaterial));
        }
        return List.copyOf(out);
    }

    /**
     * The 1e-9 tolerance absorbs floating error. 0.29 * 100 is 28.999999999999996 in double, which
     * would floor to 28 without it and gives 29 with it. Anything under 1%, such as 0.004, shows
     * the "under" text instead of 0.
     */
    public static Component percent(double p) {
        if (p >= 1.0 - 1e-9) return Component.translatable(K + "pct_certain");
        int whole = (int) Math.floor(p * 100 + 1e-9);
        if (whole < 1) return Component.translatable(K + "pct_under");
        return Component.translatable(K + "pct", whole);
    }

    /**
     * True for exactly the three ranked rarities that right() shows as base odds before KNOWN and
     * current odds after.
     */
    public static boolean rising(Drops.Rarity rarity) {
        return rarity == Drops.Rarity.UNCOMMON || rarity == Drops.Rarity.RARE
                || rarity == Drops.Rarity.VERY_RARE;
    }

    public static Component right(RowView row, State state) {
        return right(row, state, false);
    }

    public static Component right(RowView row, State state, boolean owns) {
        return right(row, state, owns, 0, false);
    }

    /**
     * Chooses the text by rarity. wide appends "_wide" only to the keys for spare, trophy and
     * current odds; other keys ignore it. ash is the spare-material count: an owner with ash > 0
     * gets the material variant. Before the state is KNOWN, ranked rarities show only their base
     * odds.
     */
    public static Component right(RowView row, State state, boolean owns, int ash, boolean wide) {
        boolean known = state == State.KNOWN;
        String w = wide ? "_wide" : "";
        return switch (row.rarity()) {
            case ALWAYS -> Component.translatable(K + "always_count", row.min(), row.max());
            case FIRST_KILL -> Component.translatable(
                    K + (known && owns ? "owned" : "first_kill"));
            case SPARE -> !owns ? Component.translatable(K + "spare_after")
                    : ash > 0 ? Component.translatable(K + "spare_material" + w,
                            percent(row.base()), ash)
                    : Component.translatable(K + "spare" + w, percent(row.base()));
            case COSMETIC -> owns
                    ? Component.translatable(K + "trophy_crew" + w, percent(row.base()))
                    : Component.translatable(K + "trophy" + w, percent(row.base()));
            case UNCOMMON, RARE, VERY_RARE -> {
                if (!known) yield Component.translatable(K + "rising", percent(row.base()));
                yield row.sureBy() > 0
                        ? Component.translatable(K + "now" + w, percent(row.now()), row.sureBy())
                        : Component.translatable(K + "now_only", percent(row.now()));
            }
        };
    }

    public static Component cadence(long rollsAgainAt, long gameTime) {
        return cadence(rollsAgainAt, gameTime, 0);
    }

    /**
     * tier is used only when rollsAgainAt is Long.MAX_VALUE, which means rolling is gated by tier
     * rather than by time.
     */
    public static Component cadence(long rollsAgainAt, long gameTime, int tier) {
        if (rollsAgainAt == Long.MAX_VALUE)
            return Component.translatable(K + "rolls_from_tier", tier);
        long left = rollsAgainAt - gameTime;
        // A zero timestamp means rolls now, whatever the current game time.
        if (rollsAgainAt == 0 || left <= 0) return Component.translatable(K + "rolls_now");
        // Ceiling division. 1 to 24000 ticks left gives 1 day and reads as tomorrow; 24001 ticks
        // gives 2 days.
        long days = (left + DAY - 1) / DAY;
        return days <= 1 ? Component.translatable(K + "rolls_tomorrow")
                : Component.translatable(K + "rolls_in", days);
    }

    public static Component word(Drops.Rarity rarity) {
        // Locale.ROOT keeps the key stable under any default locale, so VERY_RARE always maps to
        // "word.very_rare".
        return Component.translatable(K + "word." + rarity.name().toLowerCase(Locale.ROOT));
    }


    /**
     * A row counts as paid when the item it displays is registered. ALWAYS checks the row item,
     * UNCOMMON and RARE check the boss's power item (false if the boss is unknown), and VERY_RARE
     * checks the row item plus "_banner_pattern". The other rarities need no item.
     */
    public static boolean paid(String bossId, RowView row) {
        Bosses.Def def = Bosses.def(bossId).orElse(null);
        return switch (row.rarity()) {
            case ALWAYS -> item(row.item()).isPresent();
            case UNCOMMON, RARE -> def != null && item(def.powerId().toString()).isPresent();
            case VERY_RARE -> item(row.item() + "_banner_pattern").isPresent();
            case FIRST_KILL, SPARE, COSMETIC -> true;
        };
    }

    /**
     * An unpaid row hides its odds behind a single unpaid text.
     */
    public static Component rightShown(String bossId, RowView row, Entry entry, boolean wide) {
        return paid(bossId, row)
                ? right(row, entry.state(), entry.ownsAbility(), entry.spareMaterial(), wide)
                : Component.translatable(K + "unpaid");
    }

    public static Component name(String bossId, RowView row) {
        return name(bossId, row, 0);
    }

    /**
     * If the boss id has no definition, item-based names fall back to a humanized row id.
     */
    public static Component name(String bossId, RowView row, int spareMaterial) {
        Bosses.Def def = Bosses.def(bossId).orElse(null);
        return switch (row.rarity()) {
            case ALWAYS -> itemName(row.item());
            case FIRST_KILL -> {
                    if (def == null) yield humanize(row.item());
                    yield itemName(Drops.abilityItem(bossId).orElse(row.item()));
            }
            // Names the boss material only when spare material is on offer, matching the icon
            // choice in icon().
            case SPARE -> spareMaterial > 0 && def != null ? itemName(def.material())
                    : ModItems.SPARE_LESSON.getDefaultInstance().getHoverName();
            case COSMETIC -> Component.translatable(K + "name_trophy");
            case UNCOMMON -> Component.translatable(K + "name_plain",
                    def == null ? humanize(row.item()) : itemName(def.powerId().toString()));
            case RARE -> Component.translatable(K + "name_fine",
                    def == null ? humanize(row.item()) : itemName(def.powerId().toString()));
            case VERY_RARE -> Component.translatable(K + "name_pattern");
        };
    }

    public static Item icon(String bossId, RowView row) {
        return icon(bossId, row, 0);
    }

    /**
     * An unpaid row is always paper. A lookup that finds nothing falls back to a knowledge book
     * for FIRST_KILL and to paper for everything else.
     */
    public static Item icon(String bossId, RowView row, int ash) {
        Bosses.Def def = Bosses.def(bossId).orElse(null);
        if (!paid(bossId, row)) return Items.PAPER;
        Optional<Item> found = switch (row.rarity()) {
            case ALWAYS -> item(row.item());
            case FIRST_KILL -> Drops.abilityItem(bossId).flatMap(BossOdds::item);
            case SPARE -> ash > 0 && def != null
                ? item(def.material())
                : Optional.of(ModItems.SPARE_LESSON);
            case COSMETIC -> Optional.of(ModItems.TROPHY);
            case UNCOMMON, RARE -> def == null ? Optional.empty()
                : item(def.powerId().toString());
            case VERY_RARE -> item(row.item() + "_banner_pattern");
        };
        return found.orElse(row.rarity() == Drops.Rarity.FIRST_KILL
                ? Items.KNOWLEDGE_BOOK : Items.PAPER);
    }

    /**
     * Builds the header lines. An unseen boss gets only its rumour and tier; the others get
     * location and tier, ability, power, and a signature enchantment line when the boss has gear.
     * The rumour and location keys are built per boss from its id.
     */
    public static List<Component> head(Bosses.Def def, State state) {
        List<Component> out = new ArrayList<>();
        if (state == State.UNSEEN) {
            out.add(Component.translatable(K + "heard_of",
                    Component.translatable(K + def.id() + ".rumour")));
            out.add(Component.translatable(K + "tier", def.tier()));
            return out;
        }
        out.add(Component.translatable(K + "where_tier",
                Component.translatable(K + def.id() + ".where"), def.tier()));
        out.add(Component.translatable(K + "ability",
                itemName(Drops.abilityItem(def.id()).orElse(def.ability()))));
        out.add(Component.translatable(K + "power", itemName(def.powerId().toString())));
        if (def.gear() != null) {
            String signature = def.gear().signature().id();
            out.add(Component.translatable(K + "signature",
                    Component.translatable("enchantment.ultimateskyblock." + signature),
                    Component.translatable("enchantment.ultimateskyblock."
                            + signature + ".desc")));
        }
        return out;
    }

    /**
     * An UNSEEN entry gets no footer at all. Seen entries always get the crew line. Kills, the
     * sure-by gloss and the roll timing appear only for KNOWN, and the heat line appears whenever
     * heat is set.
     */
    public static List<Component> foot(Entry entry, long gameTime, int tier) {
        List<Component> out = new ArrayList<>();
        if (entry.state() == State.UNSEEN) return out;
        if (entry.state() == State.KNOWN)
            out.add(Component.translatable(K + "kills", entry.kills()));
        out.add(Component.translatable(K + "crew"));
        if (entry.state() == State.KNOWN) {
            out.add(Component.translatable(K + "sure_gloss"));
            out.add(cadence(entry.rollsAgainAt(), gameTime, tier));
        }
        if (entry.heat()) out.add(Component.translatable(K + "heat"));
        return out;
    }

    private static Component itemName(String id) {
        return item(id).map(item -> item.getDefaultInstance().getHoverName())
                .orElseGet(() -> humanize(id));
    }

    /**
     * Bare ids are placed in the "ultimateskyblock" namespace. An id that does not parse yields
     * empty instead of throwing.
     */
    private static Optional<Item> item(String id) {
        Identifier parsed = Identifier.tryParse(id.contains(":") ? id : "ultimateskyblock:" + id);
        return parsed == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(parsed);
    }

    /**
     * Drops everything up to the first colon; with no colon, indexOf gives -1 and the whole id is
     * kept. Empty segments from doubled underscores are skipped, so "minecraft:blaze__rod" becomes
     * "Blaze Rod".
     */
    static Component humanize(String id) {
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            out.append(out.isEmpty() ? "" : " ")
                    .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(out.toString());
    }
}
