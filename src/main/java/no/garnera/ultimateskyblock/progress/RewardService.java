/*
 * Loads challenge rewards from data-pack JSON into an immutable map. The map is replaced as a
 * whole on server start and after every data pack reload. Completing an advancement pays
 * experience and marks the team's reward sealed or pending in TeamState, and unseal later moves
 * sealed rewards to pending as tiers open. offer turns each visible option into a page card whose
 * action is a "skyblock reward <id> <index>" command, and choose/pick checks the reward's state,
 * reservation and cost before applying an effect or handing out items. It then records the chosen
 * index in TeamState and BookState. Read and alternative options are resolved once and archived,
 * so later offers and picks agree.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootTable;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.network.UiSoundPayload;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.ConfirmRule;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

/**
 * Loads challenge rewards from the {@code challenge_reward} data folder and
 * handles offering them to players and taking one of their options.
 */
public final class RewardService {

    /**
     * One takeable outcome: items, a loot table, or an effect. An option may
     * carry a {@code fallback} used when its effect is not usable,
     * {@code alternatives} to resolve between, and a {@code cost} that asks for
     * confirmation, see {@link ConfirmRule}.
     */
    public record Option(Component label, List<ItemStack> items, Optional<ResourceKey<LootTable>> lootTable,
                         Optional<String> effect, Optional<Option> fallback, boolean read,
                         List<Option> alternatives, List<String> needs, Cost cost) {

        /** Collapses to this option's fallback when its effect is not currently usable. */
        public Option in(net.minecraft.server.MinecraftServer server) {
            // Falls back only when all three hold: an effect is set, it is not usable with these
            // needs, and a fallback exists. An option without an effect or without a fallback is
            // returned as is. The fallback's own effect is not checked again, so this collapses
            // one level only.
            if (effect.isPresent() && !RewardEffects.usable(server, effect.get(), needs)
                    && fallback.isPresent()) {
                return fallback.get();
            }
            return this;
        }

        // Constructor without needs or cost.
        public Option(Component label, List<ItemStack> items, Optional<ResourceKey<LootTable>> lootTable,
                      Optional<String> effect, Optional<Option> fallback, boolean read, List<Option> alternatives) {
            // Leaves needs empty and uses Cost.NONE.
            this(label, items, lootTable, effect, fallback, read, alternatives, List.of(), Cost.NONE);
        }

        // Constructor without cost.
        public Option(Component label, List<ItemStack> items, Optional<ResourceKey<LootTable>> lootTable,
                      Optional<String> effect, Optional<Option> fallback, boolean read, List<Option> alternatives,
                      List<String> needs) {
            this(label, items, lootTable, effect, fallback, read, alternatives, needs, Cost.NONE);
        }
    }

    /** What choosing an option costs. */
    public record Cost(int items, int levels, boolean irreversible) {
        /**
         * Returned by parse when the JSON has no "cost" key: no items, no levels, reversible.
         */
        public static final Cost NONE = new Cost(0, 0, false);

        public boolean needsConfirm() {
            // offer uses this to add a confirm step to the card, and pick uses it to refuse a
            // press that lacks the confirm flag.
            return ConfirmRule.needsConfirm(items, levels, irreversible);
        }

        /**
         * Missing fields inside "cost" default to zero or false, e.g. {"cost":{"levels":5}} gives
         * Cost(0, 5, false). A malformed value throws, and load then skips the whole reward file.
         */
        static Cost parse(JsonObject o) {
            if (!o.has("cost")) return NONE;
            JsonObject c = o.getAsJsonObject("cost");
            return new Cost(c.has("items") ? c.get("items").getAsInt() : 0,
                    c.has("levels") ? c.get("levels").getAsInt() : 0,
                    c.has("irreversible") && c.get("irreversible").getAsBoolean());
        }

        /**
         * Lists only positive counts and the irreversible flag, joined with ", ", e.g. items 2 and
         * irreversible gives the items text, then ", ", then the irreversible text.
         */
        public Component describe() {
            java.util.List<Component> parts = new java.util.ArrayList<>();
            if (items > 0) parts.add(Component.translatable("notes.ultimateskyblock.reward_cost_items", items));
            if (levels > 0) parts.add(Component.translatable("notes.ultimateskyblock.reward_cost_levels", levels));
            if (irreversible) parts.add(Component.translatable("notes.ultimateskyblock.reward_cost_irreversible"));
            return ComponentUtils.formatList(parts, Component.literal(", "));
        }
    }

    /**
     * A challenge's reward: its tier, experience, the options to choose from and
     * its sort order. {@code bridge} rewards can hand out their first option as
     * a key while still sealed.
     */
    public record Reward(int tier, boolean bridge, int xp, List<Option> options, int order,
                         boolean bonus, boolean gate, int effort, int passiveUntilDay, String needsItem) {
        // Constructor without bonus, gate, passive deadline or needed item, using the default effort.
        public Reward(int tier, boolean bridge, int xp, List<Option> options, int order) {
            this(tier, bridge, xp, options, order, false, false, DEFAULT_EFFORT, 0, "");
        }

        // Constructor without gate, passive deadline or needed item, using the default effort.
        public Reward(int tier, boolean bridge, int xp, List<Option> options, int order, boolean bonus) {
            this(tier, bridge, xp, options, order, bonus, false, DEFAULT_EFFORT, 0, "");
        }
    }

    /** Effort used when a reward file gives none. */
    public static final int DEFAULT_EFFORT = 3;

    /**
     * Reassigned whole by load with an immutable copy. Readers on other threads see either the old
     * map or the new one, never a half-built one.
     */
    private static volatile Map<Identifier, Reward> rewards = Map.of();

    public static Map<Identifier, Reward> rewards() {
        return rewards;
    }

    private RewardService() {}

    /**
     * Loads on server start and after every data pack reload; the reload's success flag is
     * ignored, so a failed reload still re-reads the folder.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(RewardService::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    /**
     * Shows the offer for an open reward, or the key-only offer for a sealed
     * bridge reward; does nothing otherwise.
     */
    private static void openNow(MinecraftServer server, ServerPlayer player, Identifier id) {
        // Both the open reward and the sealed bridge reward go to offer. The second call passes
        // keyOnly, which limits the cards to option 0. Any other state, or an unknown advancement
        // or reward, shows nothing.
        AdvancementHolder def = server.getAdvancements().get(id);
        Reward reward = rewards.get(id);
        int rewardState = TeamState.get(server).reward(id.toString());
        if (def != null && reward != null && rewardState == TeamState.REWARD_PENDING) {
            offer(player, def, reward);
        } else if (def != null && reward != null && rewardState == TeamState.REWARD_SEALED && reward.bridge()) {
            offer(player, def, reward, true);
        }
    }

    /** The reward behind an advancement, empty if it has none. */
    public static Optional<Reward> reward(Identifier advancement) {
        return Optional.ofNullable(rewards.get(advancement));
    }

    /**
     * Pays the reward's experience to every non-spectator online and opens the
     * reward for the team, or seals it when its tier is not open yet.
     */
    static void onCompleted(MinecraftServer server, AdvancementHolder def, ServerPlayer completer) {
        // Advancements without a reward file are ignored.
        Reward reward = rewards.get(def.id());
        if (reward == null) return;
        TeamState team = TeamState.get(server);
        String key = def.id().toString();
        // Any state other than REWARD_NONE (sealed, pending or an already chosen index) ends here,
        // so experience is paid only on the first completion.
        if (team.reward(key) != TeamState.REWARD_NONE) return;
        // Every non-spectator online player gets the experience, not just the completer.
        for (ServerPlayer teammate : server.getPlayerList().getPlayers()) {
            if (!teammate.isSpectator()) teammate.giveExperiencePoints(reward.xp());
        }
        // A reward whose tier is above the open tier waits sealed, e.g. tier 3 while tier 2 is
        // open. Only the completer is told, and no announcement or offer follows.
        if (reward.tier() > team.openTier()) {
            team.setReward(key, TeamState.REWARD_SEALED);
            sealed(completer, def, reward);
            return;
        }
        team.setReward(key, TeamState.REWARD_PENDING);
        // Shares map each contributor's UUID to their count for the names this advancement's
        // criteria count. They feed both the announcement hover and the choice of who sees the
        // offer.
        Map<UUID, Long> shares = BookState.get(server).shares(counted(def));
        announceReady(server, def, shares);
        // The offer opens at once for the top contributor, or the completer when nothing was counted.
        if (SkyblockConfig.get().creditDialogToTopContributor) {
            // Collections.max by value picks the highest count. getPlayer returns null when that
            // contributor is offline, and then no offer opens now.
            ServerPlayer top = shares.isEmpty() ? completer : server.getPlayerList()
                    .getPlayer(java.util.Collections.max(shares.entrySet(), Map.Entry.comparingByValue()).getKey());
            if (top != null) openNow(server, top, def.id());
        }
        no.garnera.ultimateskyblock.progress.IslandProjects.announceHomecoming(server);
    }

    /** Opens sealed rewards whose tier is now open and announces them. */
    static void unseal(MinecraftServer server, int openTier) {
        TeamState team = TeamState.get(server);
        // Loops over a snapshot of the entries, so setReward calls inside the loop don't disturb
        // the iteration.
        for (Map.Entry<String, Integer> entry : List.copyOf(team.rewards().entrySet())) {
            Reward reward = rewards.get(Identifier.parse(entry.getKey()));
            // Only sealed entries with a known reward qualify; pending rewards and chosen indices
            // are skipped. Unsealed rewards are announced here, but no offer is opened.
            if (entry.getValue() == TeamState.REWARD_SEALED && reward != null && reward.tier() <= openTier) {
                team.setReward(entry.getKey(), TeamState.REWARD_PENDING);
                AdvancementHolder def = server.getAdvancements().get(Identifier.parse(entry.getKey()));
                if (def != null) announceReady(server, def, BookState.get(server).shares(counted(def)));
            }
        }
    }

    private static void announceReady(MinecraftServer server, AdvancementHolder def, Map<UUID, Long> shares) {
        Component message = Component.translatable("message.ultimateskyblock.reward_ready", title(def));
        // The hover with contributor counts is added only when the config allows it and there is
        // more than one contributor.
        if (SkyblockConfig.get().creditShowShares && shares.size() > 1) {
            List<String> parts = new java.util.ArrayList<>();
            shares.forEach((uuid, count) -> parts.add(name(server, uuid) + " " + count));
            Component hover = Component.translatable("message.ultimateskyblock.reward_shares", String.join(", ", parts));
            message = message.copy().withStyle(s -> s.withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(hover)));
        }
        // Registers the waiting entry under "reward:<id>". choose removes it with the same key
        // once an option is taken.
        Waiting.arrived(server, "reward:" + def.id(), icon(def),
                Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.reward", title(def)),
                Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.choose",
                        Component.keybind("key.ultimateskyblock.notes")),
                message);
    }

    private static void sealed(ServerPlayer completer, AdvancementHolder def, Reward reward) {
        // Clients that can receive the toast payload get a toast. Other clients get an overlay
        // message with the tier's translated name instead of the roman numeral.
        if (ServerPlayNetworking.canSend(completer, ToastPayload.TYPE)) {
            ServerPlayNetworking.send(completer, new ToastPayload(ToastPayload.Kind.DISCOVERY,
                    icon(def), Component.translatable("screen.ultimateskyblock.ledger.waiting.toast.sealed", title(def)),
                    Component.translatable("goals.ultimateskyblock.reward_sealed", Pages.roman(reward.tier()))));
        } else {
            no.garnera.ultimateskyblock.ui.Overlay.send(completer,
            Component.translatable("message.ultimateskyblock.reward_sealed", title(def),
                    Component.translatable("tier.ultimateskyblock." + reward.tier())));
        }
    }

    /** An advancement's display icon, an emerald when it has no display. */
    static ItemStack icon(AdvancementHolder def) {
        return def.value().display()
                .map(d -> d.icon().create())
                .orElse(new ItemStack(Items.EMERALD));
    }

    /** The names counted by this advancement's named-count criteria. */
    static List<String> counted(AdvancementHolder def) {
        List<String> names = new ArrayList<>();
        for (Criterion<?> criterion : def.value().criteria().values()) {
            // Only criteria whose trigger instance is a NamedCountTrigger contribute, one name
            // each; other criteria add nothing.
            if (criterion.triggerInstance() instanceof SkyTriggers.NamedCountTrigger.Instance n) names.add(n.name());
        }
        return names;
    }

    private static String name(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // Offline players are looked up in the server's name cache; an unknown UUID shows as "?".
        return online != null ? online.getName().getString()
                : server.services().nameToIdCache().get(uuid)
                        .map(NameAndId::name).orElse("?");
    }

    /** Offers the reward's options to the player. */
    public static void offer(ServerPlayer player, AdvancementHolder def, Reward reward) {
        offer(player, def, reward, false);
    }

    /** The tier a reward's effects apply at: codex rewards take at least the team's open tier. */
    public static int effectTier(TeamState team, Identifier advancement, Reward reward) {
        // For codex rewards the open tier raises the effect tier, e.g. a tier 1 codex reward with
        // tier 3 open applies at tier 3. Other rewards always use their own tier.
        return advancement.getPath().startsWith("codex/")
                ? Math.max(reward.tier(), team.openTier())
                : reward.tier();
    }

    /** Offers the reward's options to the player; keyOnly shows only the first option, the bridge key. */
    public static void offer(ServerPlayer player, AdvancementHolder def, Reward reward, boolean keyOnly) {
        MinecraftServer server = player.level().getServer();
        List<PageButton> cards = new ArrayList<>();
        // Index of the option a pact removes; that card is not shown.
        int dropped = Pacts.droppedOption(server, def.id(), reward.options().size());
        // Holds the index string of the option already reserved for this reward, or null when none
        // is.
        String reserved = BookState.get(server).archived(def.id() + "/chosen");
        Identifier crest = BuiltInRegistries.ITEM.getKey(icon(def).getItem());
        for (int option = 0; option < reward.options().size(); option++) {
            // && binds tighter than ||, so this skips the dropped option, and, once an option is
            // reserved, every other option.
            if (option == dropped || reserved != null && !reserved.equals(String.valueOf(option))) continue;
            if (keyOnly && option != 0) continue;
            // shown is the materialized option the player would receive; raw is the definition,
            // used for the read flag and the cost.
            Option shown = RewardArchive.materialize(player, def.id(), reward, option);
            Option raw = reward.options().get(option);
            // A reading card also shows why its resolved option was drawn.
            Component tip = describe(shown);
            Component detail = Component.empty();
            if (raw.read()) {
                // The token stored when this option was first resolved; Readings.why turns it into
                // the reason text.
                int token = BookState.get(server).resolved(def.id().toString(), option);
                Component hand = Readings.why(server, token);
                if (!hand.getString().isEmpty()) {
                    detail = Component.translatable("screen.ultimateskyblock.ledger.waiting.chosen", hand)
                            .withStyle(net.minecraft.ChatFormatting.AQUA);
                    tip = Component.empty().append(tip).append("\n")
                            .append(hand.copy().withStyle(net.minecraft.ChatFormatting.AQUA));
                }
            }
            // An effect's own description replaces any reading detail. Items only get a detail
            // line when there is no reading text and more than one stack.
            if (shown.effect().isPresent()) {
                detail = Component.translatable("reward.ultimateskyblock.effect." + shown.effect().get());
            } else if (detail.getString().isEmpty() && shown.items().size() > 1) {
                detail = describe(shown);
            }
            // The card icon is the first item. If there are no items, it is the advancement icon
            // for an effect, otherwise a chest.
            ItemStack first = shown.items().isEmpty()
                    ? (shown.effect().isPresent() ? icon(def) : new ItemStack(Items.CHEST))
                    : shown.items().getFirst();
            // Effect options are always pressable; item options need room, as RewardArchive.fits
            // decides.
            boolean free = shown.effect().isPresent() || RewardArchive.fits(player, shown.items());
            Component warn = shown.effect().isPresent()
                    ? Component.empty()
                    : Component.translatable("screen.ultimateskyblock.ledger.waiting.room");
            Component press = Component.translatable("screen.ultimateskyblock.ledger.waiting.take", shown.label());
            // The card's command; with a cost needing confirmation, " confirm" is appended, which
            // the command side passes to choose as confirmed.
            String action = "skyblock reward " + def.id() + " " + option;
            PageButton.Dress dress = PageButton.Dress.card(BuiltInRegistries.ITEM.getKey(first.getItem()),
                    first.getCount(), detail, warn, press, raw.read() && reserved == null);
            if (raw.cost().needsConfirm()) {
                tip = Component.empty().append(tip).append("\n").append(raw.cost().describe());
                dress = dress.withConfirm(Component.translatable(
                        "screen.ultimateskyblock.ledger.waiting.confirm", shown.label(), raw.cost().describe()));
                action = action + " confirm";
            }
            // A card without room is shown disabled with the stack count instead of the action.
            cards.add((free
                    ? Pages.button(shown.label(), tip, 150, action)
                    : Pages.disabled(shown.label(),
                            Component.translatable("screen.ultimateskyblock.ledger.waiting.no_room", shown.items().size()), 150))
                    .withDress(dress));
        }
        Component lede = keyOnly
                ? Component.translatable("message.ultimateskyblock.reward_key_early", Pages.roman(reward.tier()))
                : Component.translatable(reserved == null
                ? "message.ultimateskyblock.reward_pick"
                : "message.ultimateskyblock.reward_reserved");
        List<PageBlock> body = List.of(
                new PageBlock.Lede(Component.empty()
                        .append(lede).append("\n")
                        .append(Component.translatable("notes.ultimateskyblock.reward_keeps_one")
                                .withStyle(net.minecraft.ChatFormatting.RED))));
        MinecraftServer srv = player.level().getServer();
        // Forces both the overworld's and the server's data storage to save before the page is
        // sent.
        srv.overworld().getDataStorage().saveAndJoin();
        srv.getDataStorage().saveAndJoin();
        Component status = Component.translatable(
                "screen.ultimateskyblock.ledger.waiting.reward.status", Pages.roman(reward.tier()));
        // The page key starts with "key:" for the key-only offer and "reward:" otherwise.
        Waiting.page(player, new Waiting.Shown((keyOnly ? "key:" : "reward:") + def.id(),
                Component.translatable("message.ultimateskyblock.reward_title", title(def)),
                status, crest, body, cards, List.of(Waiting.later(player))));
    }

    /** The option at {@code index} resolves to, archived on first resolution so later calls get the same one. */
    public static Option resolved(MinecraftServer server, Identifier challenge, Reward reward, int index) {
        // Archive key "<challenge>/option/<index>". The first call resolves the option, collapses
        // it with in(server) and stores it. Later calls return the stored option even if the
        // effect becomes usable again.
        String seal = challenge + "/option/" + index;
        Option sealed = RewardArchive.read(server, seal);
        if (sealed != null) return sealed;
        Option source = resolveSource(server, challenge, reward, index).in(server);
        RewardArchive.put(server, seal, source);
        return source;
    }

    /**
     * A read option resolves to the team's reading, an option with alternatives
     * to the one picked by {@link #keepsake}; anything else stands as it is. The
     * choice is made once and kept in the book state.
     */
    private static Option resolveSource(
            MinecraftServer server, Identifier challenge, Reward reward, int index) {
        Option base = reward.options().get(index);
        // Plain options are returned without touching the book state.
        if (!base.read() && base.alternatives().isEmpty()) return base;
        BookState book = BookState.get(server);
        String key = challenge.toString();
        int token = book.resolved(key, index);
        // Integer.MIN_VALUE marks an option not yet resolved. The token is drawn once and stored,
        // so every later call sees the same choice.
        if (token == Integer.MIN_VALUE) {
            token = base.read()
                    ? Readings.read(server, reward.tier())
                    : keepsake(server, base);
            book.resolve(key, index, token);
        }
        if (base.read()) {
            Option band = Readings.option(token);
            // A read option whose token has no reading falls back to the base option.
            return band != null ? band : base;
        }
        // Tokens are positions in keepsake's menu, where 0 is the option itself. So token 2 gives
        // alternatives.get(1), and 0 or an out-of-range token keeps the base option.
        return token > 0 && token <= base.alternatives().size()
                ? base.alternatives().get(token - 1)
                : base;
    }

    /**
     * Picks the first candidate (the option itself, then its alternatives) that
     * is empty or holds an item not yet in the team's codex, else the last one.
     */
    private static int keepsake(MinecraftServer server, Option first) {
        // Item ids already recorded under "codex" for the team, compared against each candidate's
        // item registry keys.
        java.util.Set<String> owned = TeamState.get(server).distinct("codex");
        List<Option> menu = new java.util.ArrayList<>();
        menu.add(first);
        menu.addAll(first.alternatives());
        for (int i = 0; i < menu.size(); i++) {
            List<ItemStack> items = menu.get(i).items();
            // A candidate with no items counts as new. Otherwise one unseen item is enough to pick
            // it.
            if (items.isEmpty() || items.stream().anyMatch(s ->
                    !owned.contains(BuiltInRegistries.ITEM.getKey(s.getItem()).toString()))) return i;
        }
        // When every candidate holds only owned items, the last one is picked. With no
        // alternatives that is index 0, the option itself.
        return menu.size() - 1;
    }

    /** What a reward option grants, for the offer card. */
    private static Component describe(Option option) {
        if (option.effect().isPresent()) {
            return Component.translatable("reward.ultimateskyblock.effect." + option.effect().get());
        }
        // Options with neither an effect nor items are described by their label.
        if (option.items().isEmpty()) return option.label();
        Component contents = Component.empty();
        for (int i = 0; i < option.items().size(); i++) {
            ItemStack stack = option.items().get(i);
            // Builds "count x name" entries separated by commas, e.g. two stacks give "4 x Stone,
            // 1 x Bread".
            contents = contents.copy()
                    .append(i == 0 ? Component.empty() : Component.literal(", "))
                    .append(Component.literal(stack.getCount() + " x "))
                    .append(stack.getHoverName());
        }
        return contents;
    }

    /**
     * Tries to award option {@code index} of {@code advancement}'s reward to the
     * player's team.
     *
     * @return 1 if the choice was applied, 0 otherwise.
     */
    public static int choose(ServerPlayer player, Identifier advancement, int index) {
        return choose(player, advancement, index, false);
    }

    /** As above; {@code confirmed} skips the cost confirmation, see {@link ConfirmRule}. */
    public static int choose(ServerPlayer player, Identifier advancement, int index, boolean confirmed) {
        // The sound, hint, telemetry note and clearing of the waiting entry happen only when pick
        // returns 1.
        int applied = pick(player, advancement, index, confirmed);
        if (applied == 1) {
            UiSoundPayload.send(player, UiSoundPayload.Sound.REWARD_CLAIM);
            Hints.deed(player, "reward_claimed");
            no.garnera.ultimateskyblock.run.Telemetry.note(player.level().getServer(), "reward_claimed", advancement.getPath(), player);
            no.garnera.ultimateskyblock.progress.Waiting.done(player.level().getServer(), "reward:" + advancement);
        }
        return applied;
    }

    /** Awards a reward, 1 taken, 0 refused. */
    private static int pick(ServerPlayer player, Identifier advancement, int index, boolean confirmed) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        Reward reward = rewards.get(advancement);
        String key = advancement.toString();
        // A sealed bridge reward can still be taken, but only its first option, the key.
        boolean bridgeKey = reward != null && reward.bridge()
                && team.reward(key) == TeamState.REWARD_SEALED && index == 0;
        // Refuses a dead or spectating player, an unknown reward, a reward that is neither pending
        // nor a sealed bridge key, an index out of range, or the pact-dropped option.
        if (!player.isAlive() || player.isSpectator() || reward == null
                || team.reward(key) != TeamState.REWARD_PENDING && !bridgeKey
                || index < 0 || index >= reward.options().size()
                || index == Pacts.droppedOption(server, advancement, reward.options().size())) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.reward_unavailable"));
            return 0;
        }
        // Once an option is reserved, no other option can be taken.
        String reserved = BookState.get(server).archived(advancement + "/chosen");
        // A press for any index other than the reserved one is refused. The reserved index itself
        // may be pressed again.
        if (reserved != null && !reserved.equals(String.valueOf(index))) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.reward_other_reserved"));
            return 0;
        }
        // A costly option pressed without confirmation re-opens the offer and takes nothing.
        if (reward.options().get(index).cost().needsConfirm() && !confirmed) {
            // An unconfirmed press re-opens the offer instead.
            openNow(server, player, advancement);
            return 0;
        }
        // rolled is the archived option; shown is the resolved source, whose effect is checked for
        // usability now.
        Option rolled = RewardArchive.materialize(player, advancement, reward, index);
        // An effect that cannot be used now falls back, and the archive is updated to match.
        Option shown = resolveSource(server, advancement, reward, index);
        Option delivered = atPick(shown, rolled,
                shown.effect().isPresent()
                        && RewardEffects.usable(server, shown.effect().get(), shown.needs()));
        // atPick returns either the locked option itself or the fallback, so a reference
        // inequality means the fallback was chosen. The archive is overwritten so later reads
        // agree.
        if (delivered != rolled) {
            rolled = delivered;
            RewardArchive.put(server, advancement + "/option/" + index, rolled);
        }
        Option option = rolled;
        // Tells the player when the effect was replaced by its fallback.
        Runnable holds = () -> {
            if (shown.effect().isPresent() && !option.effect().equals(shown.effect())) {
                no.garnera.ultimateskyblock.ui.Overlay.send(
                        player, net.minecraft.network.chat.Component.translatable(
                                "message.ultimateskyblock.reward_replaced", option.label()));
                no.garnera.ultimateskyblock.run.Telemetry.note(server, "solo_replaced",
                        shown.effect().get(), player);
            }
        };
        // This effect gives the "tome" effect to the archived recipient rather than to the player
        // who pressed. The pick waits, returning 0, until that recipient is online, alive and not
        // spectating.
        if (option.effect().orElse("").equals("tome_lag")) {
            // The tome goes to the recorded recipient, who must be online and alive.
            UUID discoverer = UUID.fromString(
                    BookState.get(server).archived(advancement + "/option/" + index + "/recipient"));
            ServerPlayer raven = server.getPlayerList().getPlayer(discoverer);
            if (raven == null || !raven.isAlive() || raven.isSpectator()) {
                no.garnera.ultimateskyblock.ui.Overlay.send(player,
                        Component.translatable("message.ultimateskyblock.reward_tome_waits",
                                name(server, discoverer)));
                return 0;
            }
            // The pick is reserved and saved before the effect is applied. setReward then stores
            // the index in place of the pending state, so later completions and picks refuse this
            // reward.
            BookState.get(server).archive(key + "/chosen", String.valueOf(index));
            server.overworld().getDataStorage().saveAndJoin();
            server.getDataStorage().saveAndJoin();
            RewardEffects.applyOnce(raven, "tome", effectTier(team, advancement, reward), key);
            team.setReward(key, index);
            server.getDataStorage().saveAndJoin();
            holds.run();
            return 1;
        }
        if (option.effect().isPresent()) {
            // Only the player who first began the effect may take it.
            String holder = BookState.get(server).archived(key + "/effect_owner");
            if (holder != null && !holder.equals(player.getUUID().toString())) {
                no.garnera.ultimateskyblock.ui.Overlay.send(player,
                        net.minecraft.network.chat.Component.translatable(
                                "message.ultimateskyblock.reward_other_began"));
                return 0;
            }
            // Claim the effect and reserve the pick before applying it.
            BookState.get(server).archive(key + "/effect_owner", player.getUUID().toString());
            BookState.get(server).archive(key + "/chosen", String.valueOf(index));
            server.overworld().getDataStorage().saveAndJoin();
            server.getDataStorage().saveAndJoin();
            RewardEffects.applyOnce(player, option.effect().get(), effectTier(team, advancement, reward), key);
            team.setReward(key, index);
            server.getDataStorage().saveAndJoin();
            AdvancementHolder def = server.getAdvancements().get(advancement);
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                    "message.ultimateskyblock.reward_taken", player.getDisplayName(), option.label(),
                    def == null ? Component.literal(key) : title(def)), false);
            holds.run();
            return 1;
        }
        // Copies the stacks so the items delivered are separate from the archived option's stacks.
        List<ItemStack> grant = option.items().stream().map(ItemStack::copy).toList();
        BookState.get(server).archive(key + "/chosen", String.valueOf(index));
        // When delivery fails, the reservation is already archived but the reward stays pending.
        // The player can press the same option again later, and no other option.
        if (!Deliveries.give(player, "quest/" + key, grant)) return 0;
        team.setReward(key, index);
        server.getDataStorage().saveAndJoin();
        AdvancementHolder def = server.getAdvancements().get(advancement);
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "message.ultimateskyblock.reward_taken", player.getDisplayName(), option.label(),
                def == null ? Component.literal(key) : title(def)), false);
        holds.run();
        return 1;
    }

    /**
     * The option to hand over: when the source's effect is not usable now, has a
     * fallback and the archived option still carries that effect, the fallback;
     * otherwise the archived option.
     */
    static Option atPick(Option source, Option locked, boolean usable) {
        // Example: source has effect "x" and a fallback, x is not usable, and locked still carries
        // "x", so the fallback is returned. If locked already holds a different effect, or x is
        // usable, locked is returned.
        return !usable && source.effect().isPresent() && source.fallback().isPresent()
                && locked.effect().equals(source.effect())
                ? source.fallback().get() : locked;
    }

    /** Keys of open rewards, sorted by their order, then by key. */
    public static List<String> pendingOldestFirst(MinecraftServer server) {
        return oldestFirst(server, false);
    }

    /** Keys of sealed bridge rewards, in the same order. */
    public static List<String> sealedKeys(MinecraftServer server) {
        return oldestFirst(server, true);
    }

    /**
     * Keys that don't parse, have no loaded reward or are in the wrong state are filtered out
     * first, so the comparator's parse and lookup only see valid keys.
     */
    private static List<String> oldestFirst(MinecraftServer server, boolean sealedKeys) {
        return TeamState.get(server).rewards().entrySet().stream()
                .filter(e -> {
                    Identifier id = Identifier.tryParse(e.getKey());
                    Reward reward = id == null ? null : rewards.get(id);
                    return reward != null && (sealedKeys
                            ? e.getValue() == TeamState.REWARD_SEALED && reward.bridge()
                            : e.getValue() == TeamState.REWARD_PENDING);
                })
                .map(Map.Entry::getKey)
                .sorted(Comparator
                        .comparingInt((String id) -> rewards.get(Identifier.parse(id)).order())
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
    }

    /** Whether any parcel the team holds has not been claimed yet. */
    public static boolean parcelsWaiting(MinecraftServer server) {
        TeamState team = TeamState.get(server);
        // A parcel counts as waiting when it is listed under "parcels" but not under
        // "parcels_claimed".
        return team.distinct("parcels").stream()
                .anyMatch(parcel -> !team.distinct("parcels_claimed").contains(parcel));
    }

    public static int waiting(MinecraftServer server) {
        return Waiting.count(server);
    }

    public static int reopen(ServerPlayer player) {
        return Waiting.open(player);
    }

    public static int again(ServerPlayer player, int index) {
        return Waiting.next(player, index);
    }

    /**
     * Returns 1 even when openNow shows nothing.
     */
    public static int reopen(ServerPlayer player, Identifier id) {
        openNow(player.level().getServer(), player, id);
        return 1;
    }

    public static Component title(AdvancementHolder def) {
        // Falls back to the id as literal text when the advancement has no display.
        return def.value().display()
                .map(DisplayInfo::title)
                .orElse(Component.literal(def.id().toString()));
    }

    static Option option(RegistryOps<JsonElement> ops, JsonObject o) {
        // "label" is required; getOrThrow throws on bad or missing data, which makes load skip the
        // file.
        Component label = ComponentSerialization.CODEC.parse(ops, o.get("label")).getOrThrow();
        List<ItemStack> items = o.has("items")
                ? ItemStack.CODEC.listOf().parse(ops, o.get("items")).getOrThrow()
                : List.of();
        Optional<ResourceKey<LootTable>> table = o.has("loot_table")
                ? Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(o.get("loot_table").getAsString())))
                : Optional.empty();
        Optional<String> effect = o.has("effect")
                ? Optional.of(o.get("effect").getAsString())
                : Optional.empty();
        // Fallbacks and alternatives are parsed with this same method, so they may nest further
        // fallbacks and alternatives.
        Optional<Option> fallback = o.has("fallback")
                ? Optional.of(option(ops, o.getAsJsonObject("fallback")))
                : Optional.empty();
        List<Option> alternatives = new ArrayList<>();
        if (o.has("alternatives")) {
            for (JsonElement e : o.getAsJsonArray("alternatives")) {
                alternatives.add(option(ops, e.getAsJsonObject()));
            }
        }
        List<String> needs = new ArrayList<>();
        if (o.has("needs")) o.getAsJsonArray("needs").forEach(n -> needs.add(n.getAsString()));
        // "read" defaults to false, and the lists are copied into immutable ones.
        return new Option(label, items, table, effect, fallback,
                o.has("read") && o.get("read").getAsBoolean(),
                List.copyOf(alternatives), List.copyOf(needs), Cost.parse(o));
    }

    private static void load(MinecraftServer server) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // Collected locally and swapped in only at the end, so readers never see a partial load.
        Map<Identifier, Reward> loaded = new HashMap<>();
        String prefix = "challenge_reward/";
        server.getResourceManager().listResources("challenge_reward",
                        path -> path.getPath().endsWith(".json"))
                .forEach((file, resource) -> {
                    String path = file.getPath();
                    // Strips the "challenge_reward/" prefix and the ".json" suffix, e.g.
                    // ns:challenge_reward/tools/axe.json gives the id ns:tools/axe, which matches
                    // the advancement id.
                    Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                            path.substring(prefix.length(), path.length() - ".json".length()));
                    try (Reader reader = resource.openAsReader()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<Option> options = new ArrayList<>();
                        for (JsonElement el : json.getAsJsonArray("options")) {
                            options.add(option(ops, el.getAsJsonObject()));
                        }
                        // "tier" and "options" are required. "order" defaults to
                        // Integer.MAX_VALUE, and "effort" defaults to DEFAULT_EFFORT.
                        loaded.put(id, new Reward(json.get("tier").getAsInt(),
                                json.has("bridge") && json.get("bridge").getAsBoolean(),
                                json.has("xp") ? json.get("xp").getAsInt() : 0,
                                List.copyOf(options),
                                json.has("order") ? json.get("order").getAsInt() : Integer.MAX_VALUE,
                                json.has("bonus") && json.get("bonus").getAsBoolean(),
                                json.has("gate") && json.get("gate").getAsBoolean(),
                                json.has("effort") ? json.get("effort").getAsInt() : DEFAULT_EFFORT,
                                json.has("passive_until_day") ? json.get("passive_until_day").getAsInt() : 0,
                                json.has("needs_item") ? json.get("needs_item").getAsString() : ""));
                    } catch (IOException | RuntimeException e) {
                        // A broken file is logged and skipped; the other files still load.
                        UltimateSkyblock.LOGGER.error("Could not load challenge reward {}", file, e);
                    }
                });
        // An immutable copy replaces the previous map, dropping rewards whose files were removed.
        rewards = Map.copyOf(loaded);
        UltimateSkyblock.LOGGER.info("Loaded {} challenge rewards", loaded.size());
    }
}
