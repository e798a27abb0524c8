/*
 * Pays out boss drops after a kill and answers drop-odds questions for one player. roll times pay,
 * which picks the rewarded players, records each one's kill in DropState, pays owed items, then
 * walks the boss's JSON rows by rarity: fixed materials, a first-kill reward, spare drops and
 * pity-scaled rolls. One cosmetic trophy roll per kill goes to the top damage dealer, and each
 * player finally sees toasts for only their own drops. All random numbers come from dice, which
 * tests can pin through useDice; DropRules supplies the chance maths that both paying and the
 * public odds methods use.
 */
package no.garnera.ultimateskyblock.boss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Trophy;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.credit.Hits;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.DropToasts;
import no.garnera.ultimateskyblock.ui.Hints;

import org.jspecify.annotations.Nullable;

public final class Drops {

    /**
     * Only ALWAYS, FIRST_KILL, SPARE, UNCOMMON, RARE and VERY_RARE rows are handled inside the
     * per-player loop in pay; COSMETIC is rolled once per kill after that loop.
     */
    public enum Rarity { ALWAYS, FIRST_KILL, SPARE, UNCOMMON, RARE, COSMETIC, VERY_RARE }

    /** One drop-table row. */
    public record Row(String item, Rarity rarity, double chance, double pityStep,
                      int ceiling, int min, int max) {}

    /** Forced dice source for rolls; null means random. */
    private static volatile @Nullable DoubleSupplier dice;

    private Drops() {}

    /**
     * The supplier replaces ThreadLocalRandom for every roll until useRandomDice clears it; it
     * should return values in [0, 1).
     */
    public static void useDice(DoubleSupplier supplier) {
        dice = supplier;
    }

    public static void useRandomDice() {
        dice = null;
    }

    /**
     * Builds rows from the boss JSON's rows array; an unknown boss gives an empty list, and a
     * rarity name that is not a Rarity constant makes valueOf throw.
     */
    public static List<Row> rows(String bossId) {
        JsonObject boss = Bosses.json(bossId);
        List<Row> out = new ArrayList<>();
        if (boss == null) return out;
        for (JsonElement element : boss.getAsJsonArray("rows")) {
            JsonObject r = element.getAsJsonObject();
            // The item id comes from the first of these keys that is present and not JSON null,
            // and is the empty string when none is.
            String item = first(r, "item", "ability", "book", "pattern");
            out.add(new Row(item == null ? "" : item, Rarity.valueOf(r.get("rarity").getAsString()),
                    r.get("chance").getAsDouble(), r.get("pityStep").getAsDouble(),
                    r.get("ceiling").getAsInt(),
                    r.has("min") ? r.get("min").getAsInt() : 1,
                    r.has("max") ? r.get("max").getAsInt() : 1));
        }
        // Returned as an immutable copy.
        return List.copyOf(out);
    }

    private static @Nullable String first(JsonObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsString();
        }
        return null;
    }

    /** This player's pity count toward a row's rarity. */
    public static int misses(ServerPlayer player, String bossId, Rarity rarity) {
        return DropState.get(player.level().getServer()).misses(player.getUUID(), bossId, rarity);
    }

    /** The live chance of a row on this player's next kill, with pity and
     *  forge heat applied. */
    public static double chanceNow(ServerPlayer player, String bossId, Row row) {
        MinecraftServer server = player.level().getServer();
        // Uses the same inputs as pity, so the chance shown to the player is the one a roll on the
        // next kill would use.
        return DropRules.chance(row.chance(), row.pityStep(), row.ceiling(),
                misses(player, bossId, row.rarity()), heat(server, row.rarity()), factor());
    }

    /** The kill count by which this row is sure to pay, as DropRules reckons it. */
    public static int sureBy(ServerPlayer player, String bossId, Row row) {
        MinecraftServer server = player.level().getServer();
        return DropRules.sureBy(row.chance(), row.pityStep(), row.ceiling(),
                misses(player, bossId, row.rarity()), heat(server, row.rarity()), factor());
    }

    /** Recorded kills of a boss on this player. */
    public static int kills(ServerPlayer player, String bossId) {
        return DropState.get(player.level().getServer()).kills(player.getUUID(), bossId);
    }

    /** Whether this player has a recorded first kill of the boss. */
    public static boolean owns(ServerPlayer player, String bossId) {
        return DropState.get(player.level().getServer()).firstKill(player.getUUID(), bossId);
    }

    /** Forge heat's multiplier for the rows it applies to. */
    private static double factor() {
        return SkyblockConfig.get().bossHeatRareFactor;
    }

    private static boolean heat(MinecraftServer server, Rarity rarity) {
        // Heat counts only for rarities DropRules lets it affect, and only once the pact heat
        // reaches the configured minimum.
        return DropRules.heatApplies(rarity) && Pacts.heat(server) >= SkyblockConfig.get().bossHeatMin;
    }

    /** The full payout for one boss kill. */
    public static void roll(ServerLevel level, Bosses.Def def, Mob boss) {
        // The timer closes when pay returns or throws.
        try (Perf.Timer ignored = Perf.time("drops.roll")) {
            pay(level, def, boss);
        }
    }

    private static void pay(ServerLevel level, Bosses.Def def, Mob boss) {
        MinecraftServer server = level.getServer();
        List<ServerPlayer> rollers = rollers(server, boss);
        // With no eligible player, nothing is paid and no kill is recorded for anyone.
        if (rollers.isEmpty()) return;

        DropState state = DropState.get(server);
        TeamState team = TeamState.get(server);
        // True once the team's open tier reaches the boss's tier; first-kill rewards wait until
        // then.
        boolean atTier = team.openTier() >= def.tier();
        // When false, spare, pity and cosmetic rolls are all skipped for this kill; fixed
        // materials and owed items are still paid.
        boolean rolling = Bosses.rolls(server, def.id());
        List<Row> rows = rows(def.id());
        ServerPlayer killer = KillCredit.killer(boss);

        // Owners: first killers, learners and online players who know the
        // recipe; first kills in this loop join them.
        Set<java.util.UUID> owners = new LinkedHashSet<>(state.owners(def.id()));
        owners.addAll(state.learners(def.id()));
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (!(online instanceof FakePlayer) && KnownRecipes.knows(online, def)) {
                owners.add(online.getUUID());
            }
        }
        // The crew is the team members plus every roller, so a roller outside the team still
        // counts when DropRules.spare picks a spare.
        Set<java.util.UUID> crew = new LinkedHashSet<>();
        team.members().forEach(m -> crew.add(UUID.fromString(m)));
        rollers.forEach(p -> crew.add(p.getUUID()));

        // Collect what landed for this kill, per player, to show as toasts.
        List<List<DropToasts.Drop>> drops = new ArrayList<>();

        for (ServerPlayer player : rollers) {
            List<DropToasts.Drop> mine = new ArrayList<>();
            // The drops list runs parallel to rollers: index i holds what rollers.get(i) received,
            // which the cosmetic and toast steps rely on.
            drops.add(mine);
            java.util.UUID id = player.getUUID();
            // Read before addKill and before this kill's first-kill flag is set, so had means a
            // first kill recorded on an earlier kill.
            boolean had = state.firstKill(id, def.id());
            state.addKill(id, def.id());

            // Owed boss-items ride every kill until paid, even before the tier opens.
            payOwed(state, def, player, mine);

            for (Row row : rows) {
                switch (row.rarity()) {
                    // Paid on every kill, whether or not the tier is open or rolls are open.
                    case ALWAYS -> material(server, def, player, row, mine);
                    case FIRST_KILL -> {
                        // Before the tier opens the flag stays unset, so the first kill after the
                        // tier opens still pays it.
                        if (atTier && !had) {
                            firstKill(level, state, def, player, killer, mine);
                            state.setFirstKill(id, def.id());
                            // Added at once, so later rollers' spare choices in this same kill see
                            // this player as an owner.
                            owners.add(id);
                        }
                    }
                    case SPARE -> {
                        // Spares need an earlier first kill; a player on their first-kill kill
                        // cannot also get a spare from it.
                        if (rolling && had && dice() < row.chance()) {
                            spare(server, def, player, DropRules.spare(owners, crew), mine);
                            state.addSpare(id, def.id());
                        }
                    }
                    case UNCOMMON, RARE, VERY_RARE -> {
                        if (rolling) pity(server, state, def, player, row, mine);
                    }
                    default -> { }
                }
            }
        }

        if (rolling) {
            // The cosmetic is rolled once per kill and goes to the top dealer.
            ServerPlayer top = topDealer(rollers, boss, killer);
            // Only the first COSMETIC row is used; without one, no trophy is rolled.
            Row cosmetic = rows.stream().filter(r -> r.rarity() == Rarity.COSMETIC).findFirst().orElse(null);
            if (cosmetic != null && dice() < cosmetic.chance()) {
                // The trophy names the killer when there is one, even though the top dealer
                // receives it.
                ItemStack trophy = trophy(server, def, killer == null ? top : killer);
                Handout.give(top, trophy);
                drops.get(rollers.indexOf(top)).add(new DropToasts.Drop(trophy.copy(), Rarity.COSMETIC));
                Telemetry.note(server, "drops_rolled", def.id() + "/" + "boss_trophy" + "/cosmetic", top);
            }
            // Called only after a rolling kill.
            Bosses.rolled(server, def.id());
        } else if (atTier) {
            // Noted once per kill, not once per contributor.
            Telemetry.note(server, "drops_window", def.id(), null);
            // Every roller gets the hint, while the telemetry note above is recorded once.
            rollers.forEach(roller -> Hints.on(roller, "boss_kill_in_cadence"));
        }

        // One toast stack per roller, showing only their own drops.
        for (int i = 0; i < rollers.size(); i++) {
            if (!drops.get(i).isEmpty()) {
                DropToasts.show(rollers.get(i), def.id(), List.copyOf(drops.get(i)));
            }
        }
    }

    static List<ServerPlayer> rollers(MinecraftServer server, Mob boss) {
        // Contributors come from hits within the configured tick window; the killer is appended
        // last if they are not among them.
        List<UUID> ids = new ArrayList<>(KillCredit.contributors(boss, SkyblockConfig.get().bossContributorTicks));
        java.util.UUID killer = KillCredit.killerId(boss);
        if (killer != null && !ids.contains(killer)) ids.add(killer);
        List<ServerPlayer> out = new ArrayList<>();
        TeamState team = TeamState.get(server);
        for (java.util.UUID id : ids) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Offline, fake, dead, spectating and ghost players are dropped, so the list may be
            // shorter than the credited ids.
            if (player != null && !(player instanceof FakePlayer)
                    && player.isAlive() && !player.isSpectator() && !team.isGhost(id)) {
                out.add(player);
            }
        }
        return out;
    }

    /** The roller DropRules picks as top dealer by damage; the killer, or
     *  else the first roller, is passed as the fallback. */
    private static ServerPlayer topDealer(List<ServerPlayer> rollers, Mob boss, @Nullable ServerPlayer killer) {
        List<java.util.UUID> ids = new ArrayList<>();
        List<Float> damage = new ArrayList<>();
        List<Hits.Hit> hits = KillCredit.hits(boss);
        for (ServerPlayer player : rollers) {
            ids.add(player.getUUID());
            // Takes the damage of the first hit entry for this player, or 0 when they have none.
            damage.add(hits.stream().filter(h -> h.player().equals(player.getUUID()))
                    .map(Hits.Hit::damage).findFirst().orElse(0f));
        }
        java.util.UUID top = DropRules.topDealer(ids, damage,
                killer == null ? ids.get(0) : killer.getUUID());
        return rollers.get(ids.indexOf(top));
    }

    private static double dice() {
        DoubleSupplier forced = dice;
        // The field is read once into a local, so a concurrent useRandomDice between the check and
        // the call cannot leave a null to call.
        return forced != null ? forced.getAsDouble() : ThreadLocalRandom.current().nextDouble();
    }

    private static java.util.Optional<Item> item(String id) {
        Identifier parsed = Identifier.tryParse(id);
        // An id that does not parse, or an id with no registered item, gives an empty Optional
        // rather than throwing.
        return parsed == null ? java.util.Optional.empty() : BuiltInRegistries.ITEM.getOptional(parsed);
    }

    private static void material(MinecraftServer server, Bosses.Def def, ServerPlayer player, Row row,
                                 List<DropToasts.Drop> mine) {
        item(row.item()).ifPresent(item -> {
            int span = row.max() - row.min();
            // Uniform over min..max: with min 2, max 4 the span is 2, and dice 0.7 gives 2 +
            // floor(2.1) = 4.
            int count = row.min() + (int) Math.floor(dice() * (span + 1));
            // Clamped because a forced dice value of 1.0 would give 2 + floor(3.0) = 5 in that
            // example; the floor of 1 also covers a max below 1.
            ItemStack stack = new ItemStack(item, Math.max(1, Math.min(count, row.max())));
            // The player gets a copy, keeping the stack shown in the toast separate from the one
            // handed out.
            Handout.give(player, stack.copy());
            Telemetry.count(server, "drops.material." + def.id(), stack.getCount());
            mine.add(new DropToasts.Drop(stack, Rarity.ALWAYS));
            Telemetry.note(server, "drops_rolled", def.id() + "/" + path(row.item()) + "/always", player);
        });
    }

    private static void firstKill(ServerLevel level, DropState state, Bosses.Def def,
                                  ServerPlayer player, @Nullable ServerPlayer killer,
                                  List<DropToasts.Drop> mine) {
        MinecraftServer server = level.getServer();
        // The recipe is taught whether or not the ability item is registered.
        KnownRecipes.teach(player, def);
        // A boss with no ability item gives no item here, but the recipe above and the trophy
        // below are still given.
        abilityItem(def.id()).ifPresent(id -> {
            java.util.Optional<Item> item = item(id);
            if (item.isPresent()) {
                ItemStack stack = new ItemStack(item.get());
                Handout.give(player, stack.copy());
                mine.add(new DropToasts.Drop(stack, Rarity.FIRST_KILL));
            } else {
                // The item is not registered: owed, and paid on a later kill.
                state.addOwed(player.getUUID(), def.id(), id);
            }
        });
        Telemetry.note(server, "bosses_ability", def.id(), player);
        // Each first-killing roller receives their own trophy; it names the killer when there is
        // one, else the player.
        ItemStack trophy = trophy(server, def, killer == null ? player : killer);
        Handout.give(player, trophy.copy());
        mine.add(new DropToasts.Drop(trophy, Rarity.COSMETIC));
        Telemetry.note(server, "drops_rolled", def.id() + "/" + def.ability() + "/first_kill", player);
        Hints.on(player, "boss_killed_first");
    }

    /** Pay ability items owed from earlier first kills, where they now exist. */
    private static void payOwed(DropState state, Bosses.Def def, ServerPlayer player,
                                List<DropToasts.Drop> mine) {
        // Loops over a copy from owed, so clearOwed inside the loop does not disturb the
        // iteration; items still unregistered stay owed.
        for (String id : state.owed(player.getUUID(), def.id())) {
            java.util.Optional<Item> item = item(id);
            if (item.isPresent()) {
                ItemStack stack = new ItemStack(item.get());
                Handout.give(player, stack.copy());
                mine.add(new DropToasts.Drop(stack, Rarity.FIRST_KILL));
                // Clears one occurrence per payout, so an id owed twice is paid twice.
                state.clearOwed(player.getUUID(), def.id(), id);
            }
        }
    }

    /** A spare lesson book, or else the boss's material; nothing when no
     *  material is set up. */
    private static void spare(MinecraftServer server, Bosses.Def def, ServerPlayer player, boolean book,
                              List<DropToasts.Drop> mine) {
        ItemStack stack;
        if (book) {
            stack = SpareLessonItem.of(ModItems.SPARE_LESSON, def, 1);
        } else {
            java.util.Optional<Item> material = item(def.material());
            // A negative configured amount counts as zero, which gives nothing.
            int count = Math.max(0, SkyblockConfig.get().bossSpareMaterial);
            // Returning here skips the telemetry notes as well, so a spare that paid nothing is
            // not recorded as a drop.
            if (material.isEmpty() || count == 0) return;
            stack = new ItemStack(material.get(), count);
        }
        Handout.give(player, stack.copy());
        // Only material spares add to the material counter; a lesson book does not.
        if (!book) Telemetry.count(server, "drops.material." + def.id(), stack.getCount());
        mine.add(new DropToasts.Drop(stack, Rarity.SPARE));
        Telemetry.note(server, "drops_rolled", def.id() + "/" + def.ability() + "/spare", player);
        Telemetry.note(server, "drops_spare", def.id() + ":" + (book ? "gift" : "material"), player);
    }

    private static void pity(MinecraftServer server, DropState state, Bosses.Def def,
                             ServerPlayer player, Row row, List<DropToasts.Drop> mine) {
        java.util.UUID id = player.getUUID();
        // The chance is computed from the count before this roll; with misses 0 it is the row's
        // base chance, adjusted by heat.
        int misses = state.misses(id, def.id(), row.rarity());
        boolean heat = heat(server, row.rarity());
        double chance = DropRules.chance(row.chance(), row.pityStep(), row.ceiling(), misses, heat, factor());
        // A failed roll adds one miss, which raises the chance on the next kill through pityStep.
        if (dice() >= chance) {
            state.addMiss(id, def.id(), row.rarity());
            return;
        }
        ItemStack stack = stackFor(server, def, row);
        // With no stack to pay, it returns without resetting the count and without adding a miss.
        if (stack.isEmpty()) return;
        // The pity count for this rarity starts over only when an item is really paid.
        state.resetMisses(id, def.id(), row.rarity());
        Handout.give(player, stack.copy());
        mine.add(new DropToasts.Drop(stack, row.rarity()));
        powerHints(player, def, stack);
        String rarity = row.rarity().name().toLowerCase(Locale.ROOT);
        Telemetry.note(server, "drops_rolled", def.id() + "/" + path(row.item()) + "/" + rarity, player);
        // Marks a payout that came at or past the ceiling: with ceiling 10 and misses 9, 9 + 1 =
        // 10 is noted as ":10".
        if (row.ceiling() > 0 && misses + 1 >= row.ceiling()) {
            Telemetry.note(server, "drops_pity", def.id() + "/" + rarity + ":" + (misses + 1), player);
        }
    }

    /** Hints when a charm pays out, and when three or more plain items of
     *  this boss are held. */
    private static void powerHints(ServerPlayer player, Bosses.Def def, ItemStack paid) {
        // A charm already among the player's active charms gets the deed; otherwise the hint says
        // it is only in the pack.
        String charm = BossItems.charmId(paid);
        if (charm != null) {
            boolean counts = BossItems.activeCharms(player).stream()
                    .anyMatch(held -> charm.equals(BossItems.charmId(held)));
            if (counts) Hints.deed(player, "charm_counted");
            else Hints.on(player, "charm_in_pack");
        }
        // Plain items of this boss are summed over every inventory slot by stack count, so one
        // stack of three is enough.
        if (BossItems.grade(paid).filter(g -> g == BossItems.Grade.PLAIN).isPresent()) {
            int plains = 0;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack held = player.getInventory().getItem(slot);
                if (def.id().equals(BossItems.boss(held).orElse(null))
                        && BossItems.grade(held).filter(g -> g == BossItems.Grade.PLAIN).isPresent()) {
                    plains += held.getCount();
                }
            }
            if (plains >= 3) Hints.on(player, "plain_third");
        }
    }

    private static ItemStack stackFor(MinecraftServer server, Bosses.Def def, Row row) {
        return switch (row.rarity()) {
            // UNCOMMON pays a PLAIN boss item and RARE a FINE one.
            case UNCOMMON -> BossItems.stack(server.registryAccess(), def, BossItems.Grade.PLAIN);
            case RARE -> BossItems.stack(server.registryAccess(), def, BossItems.Grade.FINE);
            // Any other rarity pays the row's banner pattern.
            default -> item(row.item() + "_banner_pattern").map(ItemStack::new).orElse(ItemStack.EMPTY);
        };
    }

    private static ItemStack trophy(MinecraftServer server, Bosses.Def def, ServerPlayer by) {
        // The trophy's day comes from the overworld clock through BossRules.day.
        long day = BossRules.day(server.overworld().getOverworldClockTime());
        return Trophy.stack(def.id(), Trophy.Variant.BOSS, def.name(), by.getName().getString(), day);
    }

    /** The first-kill item from a boss definition, if non-null. */
    public static Optional<String> abilityItem(String bossId) {
        JsonObject boss = Bosses.json(bossId);
        // An ability given as a JSON object with an item field that is missing or null yields an
        // empty Optional.
        if (boss == null || !boss.has("ability")) return Optional.empty();
        JsonObject ability = boss.getAsJsonObject("ability");
        return ability.has("item") && !ability.get("item").isJsonNull()
                ? Optional.of(ability.get("item").getAsString()) : Optional.empty();
    }

    private static String path(String id) {
        // Strips the namespace: "minecraft:stone" gives "stone", and an id with no colon comes
        // back unchanged.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }
}
