/*
 * Keeps a saved, server-wide list of item stacks that players lost to the void, capped at the
 * configured lostLedgerSize. register hooks entity events: an item entity that appears during a
 * real player's harvest is stamped with that player's id, and an item discarded well below the
 * world floor goes to recordIfOwned, which traces an owner and appends an Entry. Over the cap,
 * LedgerRules drops the oldest entry that valuable rejects, and only falls back to the oldest
 * valuable one. take and restore pull an entry out and put it back in time order, and each
 * mutation calls setDirty so the change is saved.
 */
package no.garnera.ultimateskyblock.credit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.fishing.Grade;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public class VoidLedger extends LazyData {

    /**
     * Snapshot of one loss: a copy of the stack, the player it was traced to, the game time of the
     * level it fell in, and where it fell.
     */
    public record Entry(ItemStack stack, UUID owner, long time, BlockPos pos, ResourceKey<Level> dimension) {
        /**
         * The field names are the keys in the saved data, and every field is required, so renaming
         * one stops existing saves from decoding that entry.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Entry::stack),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                Codec.LONG.fieldOf("time").forGetter(Entry::time),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Entry::dimension)
        ).apply(i, Entry::new));
    }

    /**
     * A save with no "entries" key loads as an empty ledger. The getter reads the live private
     * list directly.
     */
    public static final Codec<VoidLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(s -> s.entries)
    ).apply(i, VoidLedger::new));

    public static final SavedDataType<VoidLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "void_ledger"), VoidLedger::new, CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Items the ledger never records. */
    public static final TagKey<Item> IGNORED = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "ledger_ignored"));

    /**
     * Persistent, so a stamped item entity keeps its breaker across a save and reload and can
     * still be traced when it finally falls.
     */
    private static final AttachmentType<UUID> BROKEN_BY = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "broken_by"),
            b -> b.persistent(UUIDUtil.CODEC));

    /**
     * Kept oldest-first: add appends and restore inserts by time. LedgerRules relies on that order
     * to choose which entry falls off the cap.
     */
    private final List<Entry> entries;

    /**
     * Used when no saved data exists yet.
     */
    public VoidLedger() {
        this(List.of());
    }

    /**
     * Copied into an ArrayList because the decoded list may be the immutable List.of() default,
     * and add, take and restore all mutate it.
     */
    private VoidLedger(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public static VoidLedger get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static void register() {
        // Items spawned during a real player's harvest remember who broke the block.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            final Harvest harvest = Harvest.current();
            // Machine breaks by a FakePlayer are not credited, and an item that already carries a
            // breaker keeps its first stamp.
            if (entity instanceof ItemEntity item && harvest != null && !(harvest.player() instanceof FakePlayer)
                    && !item.hasAttached(BROKEN_BY)) {
                item.setAttached(BROKEN_BY, harvest.player().getUUID());
            }
        });
        // An item discarded far below the world's floor has fallen into the void and is recorded.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            // Only DISCARDED removals count, so items picked up, killed or unloaded with their
            // chunk are ignored. The threshold sits 64 blocks under the floor: with a minimum Y of
            // -64, the item must be below -128.
            if (entity instanceof ItemEntity item && item.getRemovalReason() == Entity.RemovalReason.DISCARDED
                    && item.getY() < level.getMinY() - 64) {
                recordIfOwned(item);
            }
        });
        // LedgerCommands.register is package-private and is reached only through here.
        LedgerCommands.register();
    }

    /** Records the item if it is traceable to a player and not excluded. Returns whether it was recorded. */
    public static boolean recordIfOwned(ItemEntity item) {
        // Only items in a server level of a skyblock world are recorded.
        if (!(item.level() instanceof ServerLevel level) || !SkyblockState.isSkyblock(level.getServer())) return false;
        final ItemStack stack = item.getItem();
        final UUID owner = owner(item);
        if (stack.isEmpty() || stack.is(IGNORED) || owner == null) return false;
        // Stacks that Keystones.voidProof accepts are not recorded. The stack is copied below so
        // later changes to the entity's item cannot alter the record.
        if (Keystones.voidProof(stack)) return false;
        get(level.getServer()).add(new Entry(stack.copy(), owner, level.getGameTime(),
                item.blockPosition(), level.dimension()));
        return true;
    }

    /** Who shook the item loose: either broke the block, or threw it themselves. */
    public static @Nullable UUID owner(ItemEntity item) {
        // A breaker stamp takes precedence over the dropper.
        final UUID broken = item.getAttached(BROKEN_BY);
        if (broken != null) return broken;
        final UUID dropped = ((LedgerItem) item).ultimateskyblock$droppedBy();
        // A dropper counts only if crew accepts them, so an item thrown by someone who is offline
        // and outside the team yields null and is not recorded.
        return dropped != null && item.level() instanceof ServerLevel level && crew(level.getServer(), dropped)
                ? dropped : null;
    }

    /** Whether the id belongs to an online player or a team member. */
    private static boolean crew(MinecraftServer server, UUID id) {
        // Team members are stored as strings, so the UUID is compared in its toString form. Any
        // online player passes, team member or not.
        return server.getPlayerList().getPlayer(id) != null
                || TeamState.get(server).members().contains(id.toString());
    }

    /**
     * Items of this mod that count as valuable whatever components they carry. They are matched
     * against the full namespaced Identifier.
     */
    public static final Set<Identifier> KEPT_ITEMS = Stream.of(
            "critter_sack", "iron_ward", "pells_ledger", "islet_core",
            "barnacled_lantern", "gulper_jelly", "phantom_barb", "maw_ember", "mite_carapace",
            "hunters_horn", "islet_chart", "ferrymans_lantern",
            "hollow_crown", "coil_scale", "calling_horn",
            "hunt_fang_banner_pattern", "hunt_antlers_banner_pattern", "hunt_paw_banner_pattern",
                    "hunt_tally_banner_pattern",
            "red_moon_banner_pattern", "lantern_thief_banner_pattern",
            "red_moon_herald_banner_pattern", "moonmaw_banner_pattern",
                    "ghast_matron_banner_pattern", "evoker_captain_banner_pattern",
                    "tall_stranger_banner_pattern", "night_rider_banner_pattern",
                    "abyss_gulper_banner_pattern", "bone_marshal_banner_pattern",
                    "elder_guardian_banner_pattern", "no_second_dawn_banner_pattern"
    ).map(p -> Identifier.fromNamespaceAndPath("ultimateskyblock", p))
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Matched by path alone, and consulted only for items outside this mod's namespace, so an item
     * from any other namespace with one of these paths counts as well.
     */
    public static final Set<String> VANILLA_KEPT = Set.of(
            "heavy_core", "dragon_egg", "command_block", "beacon", "barrier", "light",
            "repeating_command_block", "chain_command_block", "structure_void", "sniffer_egg",
            "conduit", "elytra", "structure_block", "jigsaw", "test_block", "test_instance_block",
            "chainmail_helmet", "chainmail_chestplate", "chainmail_leggings", "chainmail_boots",
            "enchanted_golden_apple", "recovery_compass", "experience_bottle", "mace",
            "skeleton_skull", "wither_skeleton_skull", "player_head", "zombie_head",
            "creeper_head", "dragon_head", "piglin_head",
            "nether_star", "enchanted_book", "command_block_minecart", "dragon_breath",
            "totem_of_undying", "knowledge_book", "debug_stick",
            "music_disc_13", "music_disc_cat", "music_disc_blocks", "music_disc_bounce",
            "music_disc_chirp", "music_disc_creator", "music_disc_creator_music_box",
            "music_disc_far", "music_disc_lava_chicken", "music_disc_mall", "music_disc_mellohi",
            "music_disc_stal", "music_disc_strad", "music_disc_ward", "music_disc_11",
            "music_disc_wait", "music_disc_otherside", "music_disc_relic", "music_disc_5",
            "music_disc_pigstep", "music_disc_precipice", "music_disc_tears", "disc_fragment_5",
            "trident", "nautilus_shell", "heart_of_the_sea",
            "creeper_banner_pattern", "skull_banner_pattern", "mojang_banner_pattern",
            "piglin_banner_pattern", "flow_banner_pattern", "guster_banner_pattern",
            "goat_horn", "echo_shard", "netherite_upgrade_smithing_template",
            "sentry_armor_trim_smithing_template", "dune_armor_trim_smithing_template",
            "coast_armor_trim_smithing_template", "wild_armor_trim_smithing_template",
            "ward_armor_trim_smithing_template", "eye_armor_trim_smithing_template",
            "vex_armor_trim_smithing_template", "tide_armor_trim_smithing_template",
            "snout_armor_trim_smithing_template", "rib_armor_trim_smithing_template",
            "spire_armor_trim_smithing_template", "wayfinder_armor_trim_smithing_template",
            "shaper_armor_trim_smithing_template", "silence_armor_trim_smithing_template",
            "raiser_armor_trim_smithing_template", "host_armor_trim_smithing_template",
            "flow_armor_trim_smithing_template", "bolt_armor_trim_smithing_template",
            "angler_pottery_sherd", "archer_pottery_sherd", "arms_up_pottery_sherd",
            "blade_pottery_sherd", "brewer_pottery_sherd", "burn_pottery_sherd",
            "danger_pottery_sherd", "explorer_pottery_sherd", "flow_pottery_sherd",
            "friend_pottery_sherd", "guster_pottery_sherd", "heart_pottery_sherd",
            "heartbreak_pottery_sherd", "howl_pottery_sherd", "miner_pottery_sherd",
            "mourner_pottery_sherd", "plenty_pottery_sherd", "prize_pottery_sherd",
            "scrape_pottery_sherd", "sheaf_pottery_sherd", "shelter_pottery_sherd",
            "skull_pottery_sherd", "snort_pottery_sherd",
            "ominous_bottle"
    );

    private static final String TIDE_BELL = "tide_bell";
    private static final Set<String> HEIRLOOM_BLOCKS = Set.of("delvers_lamp", "hearth_bell", "seed_chest");
    /**
     * Translation-key prefixes of item names that mark a banner as worth keeping. The last one is
     * a full key that also works as a prefix.
     */
    private static final List<String> KEPT_BANNER_NAMES = List.of(
            "item.ultimateskyblock.reward.banner.", "mastery.ultimateskyblock.keepsake.",
            "oathpath.ultimateskyblock.", "oath.ultimateskyblock.angler.banner",
            "item.ultimateskyblock.forester_banner", "item.ultimateskyblock.delver_banner",
            "block.minecraft.ominous_banner");

    /**
     * Checks run in order, cheapest first. Any enchantment, stored enchantment, custom name,
     * durability, tool or weapon component makes a stack valuable at once: an iron pickaxe is
     * valuable through durability alone, while plain cobblestone reaches the final false.
     */
    public static boolean valuable(ItemStack stack) {
        if (stack.isEnchanted() || stack.has(DataComponents.STORED_ENCHANTMENTS)
                || stack.has(DataComponents.CUSTOM_NAME) || stack.isDamageableItem()
                || stack.has(DataComponents.TOOL) || stack.has(DataComponents.WEAPON)) return true;
        // Items of this mod are decided only inside this branch and never reach the vanilla or
        // banner checks.
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("ultimateskyblock")) {
            final String path = id.getPath();
            // Heirloom blocks only count when they carry lore; graded items only above common.
            return KEPT_ITEMS.contains(id) || path.equals("trophy") || path.equals(TIDE_BELL)
                    || HEIRLOOM_BLOCKS.contains(path)
                    && !stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines().isEmpty()
                    || stack.has(Grade.COMPONENT) && Grade.of(stack) != Grade.COMMON;
        }
        // Checked only after the component tests above have all failed.
        if (VANILLA_KEPT.contains(id.getPath())) return true;
        // Kept banners are recognised by the translation key of their item name.
        final Component name = stack.get(DataComponents.ITEM_NAME);
        // For example, an item whose ITEM_NAME key starts with
        // "item.ultimateskyblock.reward.banner." is kept, while a literal or absent name never
        // matches.
        if (name != null && name.getContents() instanceof TranslatableContents contents) {
            for (final String kept : KEPT_BANNER_NAMES) if (contents.getKey().startsWith(kept)) return true;
        }
        return false;
    }

    /**
     * With a cap of 3 and entries [A valuable, B worthless, C valuable], adding valuable D makes
     * four; the scan finds B at index 1, which leaves [A, C, D]. If all four were valuable, A
     * would go. A cap of 0 or less empties the list, new entry included.
     */
    public void add(Entry entry) {
        LedgerRules.push(entries, entry, SkyblockConfig.get().lostLedgerSize,
                e -> valuable(e.stack()));
        setDirty();
    }

    /**
     * A read-only live view: it reflects later take, restore and reset calls rather than a
     * snapshot.
     */
    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** Removes the entry and hands back a copy of its stack, or EMPTY when it is no longer listed. */
    public ItemStack take(Entry entry) {
        // Linear scan, so cost grows with the ledger size.
        for (int i = 0; i < entries.size(); i++) {
            // Identity, not equals: ItemStack has none, and two lost pickaxes are not the same loss.
            if (entries.get(i) == entry) {
                entries.remove(i);
                setDirty();
                // The caller gets its own copy, independent of the stack held in the removed
                // entry.
                return entry.stack().copy();
            }
        }
        // Returned when the entry was already taken or trimmed, so taking the same entry twice
        // yields one stack and then EMPTY.
        return ItemStack.EMPTY;
    }

    /** Puts an entry back in time order, then trims the ledger to its cap. */
    public void restore(Entry entry) {
        // Keep the list oldest-first: that order is what decides who falls off the cap next.
        int at = entries.size();
        while (at > 0 && entries.get(at - 1).time() > entry.time()) at--;
        // Scanning back from the end past newer entries: with times [10, 20, 30], restoring 25
        // stops at index 2, which gives [10, 20, 25, 30]. An equal time lands after the existing
        // entries.
        entries.add(at, entry);
        // Same trim as LedgerRules.push, so the restored entry itself may be dropped if it is the
        // oldest worthless one.
        while (entries.size() > Math.max(0, SkyblockConfig.get().lostLedgerSize)) {
            entries.remove(LedgerRules.outgoing(entries, e -> valuable(e.stack())));
        }
        setDirty();
    }

    /**
     * Empties the ledger and marks it for saving.
     */
    public void reset() {
        entries.clear();
        setDirty();
    }
}
