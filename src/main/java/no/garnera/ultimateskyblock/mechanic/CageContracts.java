/*
 * Sells, places and moves token-bound creature cages and single-use Binding Clamps. Each item gets
 * a random UUID token. BookState keeps a record for it under "cage/<token>": "carried/<kind>" once
 * issued, "placed/<dimension>/<packed position>" once set down as a spawner, and "spent" after a
 * clamp is used. register wires a note provider, a use-block listener and an after-break listener.
 * The use-block listener sends carried cages to place and carried clamps to extract. buy charges
 * materials and then calls issue, and extract calls issue again to hand back a fresh carried cage.
 * Placement and extraction check the stack's token against the current record, so a stack whose
 * record has moved on is refused.
 */
package no.garnera.ultimateskyblock.mechanic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.progress.BookState;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.HitchingPost;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Cage Contracts note. Once the team has the required progress, a
 * player at the hitching post can spend materials from their own inventory
 * on a carried creature cage or a Binding Clamp. Each issued item holds a
 * token whose state is recorded in BookState; placing a cage or using a
 * clamp is only accepted when the item's token matches that record.
 */
public final class CageContracts {

    /**
     * Custom-data key holding the item's UUID token. The carried BookState
     * record for that token is authoritative; placement is accepted only
     * when the stack matches it.
     */
    private static final String TOKEN = "ultimateskyblock:cage_token";

    private CageContracts() {}

    /**
     * Reads the token from the stack's custom data, giving an empty string when there is no custom
     * data or no token key. Callers treat an empty result as an ordinary item.
     */
    public static String token(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString(TOKEN).orElse("");
    }

    /** One cage's worth: iron 32, diamond 4, comparator 1, blaze rod 4. */
    public static final Map<Item, Integer> ASSEMBLY = Map.of(
            Items.IRON_INGOT, 32,
            Items.DIAMOND, 4,
            Items.COMPARATOR, 1,
            Items.BLAZE_ROD, 4);

    /** One single-use Binding Clamp: netherite ingot 1, crying obsidian 8, diamond 1. */
    public static final Map<Item, Integer> CLAMP = Map.of(
            Items.NETHERITE_INGOT, 1,
            Items.CRYING_OBSIDIAN, 8,
            Items.DIAMOND, 1);

    /** True when the spawner carries a cage token. */
    public static boolean managed(SpawnerBlockEntity spawner) {
        // A spawner that does not implement CageMarker, or whose marker holds an empty token,
        // counts as unmanaged.
        return spawner instanceof CageMarker marker && !marker.skyblock$cage().isEmpty();
    }

    /**
     * Adds the cage note provider, the use-block listener and the after-break listener; nothing
     * else in this class registers event handlers.
     */
    public static void register() {
        Notes.register(new Notes.Provider() {
            @Override
            public String id() {
                // This id is the one buy passes to Notes.open when the player is not yet eligible.
                return "cages";
            }

            @Override
            public boolean matches(ServerPlayer player, Notes.Target target) {
                // The note is offered only when the target position holds a spawner that carries a
                // cage token.
                return target.pos() != null && player.level().getBlockEntity(target.pos())
                        instanceof SpawnerBlockEntity spawner && managed(spawner);
            }

            @Override
            public Notes.Note note(ServerPlayer player, String section) {
                // The "help" section gives the fixed explanation. Any other section, including the
                // empty one buy opens, gives the live progress page.
                return section.equals("help") ? helpNote() : show(player);
            }
        });
        // Spawn eggs cannot retarget a cage; token-bearing cages and clamps are
        // handled here, everything else passes through to vanilla.
        UseBlockCallback.EVENT.register((who, world, hand, hit) -> {
            // Client-side players and non-skyblock servers fall through to vanilla handling.
            if (!(who instanceof ServerPlayer player)
                    || !SkyblockState.isSkyblock(player.level().getServer())) return InteractionResult.PASS;
            ItemStack held = player.getItemInHand(hand);
            BlockPos at = hit.getBlockPos();
            BlockEntity block = world.getBlockEntity(at);
            // This runs before the token check, so a plain spawn egg used on a managed spawner is
            // blocked too.
            if (block instanceof SpawnerBlockEntity spawner && managed(spawner)
                    && held.getItem() instanceof SpawnEggItem) {
                Overlay.send(player, Component.translatable("notes.ultimateskyblock.msg.cage_egg"));
                return InteractionResult.FAIL;
            }
            String token = token(held);
            if (token.isEmpty()) return InteractionResult.PASS;
            // A token item used from the off hand, by a spectator or by a dead player fails
            // instead of passing, so vanilla never handles the item itself.
            if (hand != InteractionHand.MAIN_HAND || player.isSpectator() || !player.isAlive())
                return InteractionResult.FAIL;
            BookState book = BookState.get(player.level().getServer());
            String record = book.archived("cage/" + token);
            // Only "carried/" records may act. Once one stack with a token is placed, its record
            // reads "placed/...", so any other stack with the same token is refused here.
            if (record == null || !record.startsWith("carried/")) return InteractionResult.FAIL;
            // A clamp succeeds only when the clicked block is a spawner and extract accepts it.
            if (record.equals("carried/clamp")) {
                return block instanceof SpawnerBlockEntity source
                        && extract(player, at, source, held, token)
                        ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            // A replaceable clicked block such as tall grass is placed into directly. Otherwise
            // the neighbour on the clicked face is used, e.g. clicking the top of stone at
            // (0,64,0) targets (0,65,0).
            BlockPos target = world.getBlockState(at).canBeReplaced() ? at : at.relative(hit.getDirection());
            // The kind is the record minus its prefix, e.g. "carried/zombie" becomes "zombie".
            return place(player, target, held, token, record.substring("carried/".length()))
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        });
        // A spawner broken with a Silk Touch pickaxe is packed by SpawnerRelocation, which checks
        // the rest.
        PlayerBlockBreakEvents.AFTER.register((world, who, pos, state, block) -> {
            // Only breaks that leave a block entity are passed on.
            if (who instanceof ServerPlayer player && block != null) {
                SpawnerRelocation.drop(player, pos, state, block, player.getMainHandItem());
            }
        });
    }

    /** Team progress required before the given kind can be bought. */
    public static boolean eligible(ServerPlayer player, String kind) {
        // All checks must hold. A clamp skips the creature-study check, while a creature kind such
        // as "spider" also needs "spider/3" among the team's creature studies.
        TeamState team = TeamState.get(player.level().getServer());
        return team.openTier() >= 3
                && team.distinct("advancements").contains("ultimateskyblock:challenges/t4/floating_fortress")
                && IslandProjects.done(player.level().getServer(), "method/creature/measured")
                && (kind.equals("clamp") || team.distinct("creature_studies").contains(kind + "/3"));
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("cages.ultimateskyblock." + key, args);
    }

    /**
     * Wraps the label in the done or to-do mark key, coloured green or gray.
     */
    private static Component tick(boolean done, Component label) {
        return Component.translatable(done ? "page.ultimateskyblock.mark_done"
                : "page.ultimateskyblock.mark_todo", label)
                .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    private static Notes.Note show(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        // Returns no note off skyblock or with cages off, so the note is not shown there.
        if (!SkyblockState.isSkyblock(server) || !SkyblockConfig.get().cagesEnabled) return null;
        MutableComponent checks = Component.empty();
        checks.append(tick(team.openTier() >= 3, tr("need.tier")));
        checks.append("\n").append(tick(team.distinct("advancements")
                .contains("ultimateskyblock:challenges/t4/floating_fortress"), tr("need.fortress")));
        checks.append("\n").append(tick(IslandProjects.done(server, "method/creature/measured"), tr("need.farm")));
        // Lists all three creature studies whether or not they are done, so the page shows each
        // one's progress.
        for (String creature : List.of("zombie", "skeleton", "spider")) {
            checks.append("\n").append(tick(team.distinct("creature_studies").contains(creature + "/3"),
                    tr("need.study", Component.translatable("entity.minecraft." + creature))));
        }
        ArrayList<PageBlock> body = new ArrayList<>();
        body.add(Pages.line(tr("body")));
        body.add(Pages.line(checks));
        body.add(Pages.line(tr("cost", ASSEMBLY.get(Items.IRON_INGOT), ASSEMBLY.get(Items.DIAMOND),
                ASSEMBLY.get(Items.COMPARATOR), ASSEMBLY.get(Items.BLAZE_ROD))
                .withStyle(ChatFormatting.GOLD)));
        // The hint uses atPost, while buy checks HitchingPost.stands before charging.
        if (!HitchingPost.atPost(player)) body.add(Pages.line(
                tr("at_post").withStyle(ChatFormatting.YELLOW)));
        ArrayList<PageButton> buttons = new ArrayList<>();
        for (String creature : List.of("zombie", "skeleton", "spider")) {
            // A buy button appears only for kinds the player is already eligible for. Its command
            // names the same kind strings that buy accepts.
            if (eligible(player, creature)) {
                buttons.add(Pages.half(
                        tr("build", Component.translatable("entity.minecraft." + creature))
                                .withStyle(ChatFormatting.GREEN),
                        tr("build.tip"), "skyblock cages buy " + creature));
            }
        }
        if (eligible(player, "clamp")) {
            buttons.add(Pages.half(tr("clamp"), tr("clamp.tip",
                    CLAMP.get(Items.NETHERITE_INGOT), CLAMP.get(Items.CRYING_OBSIDIAN),
                    CLAMP.get(Items.DIAMOND)), "skyblock cages buy clamp"));
        }
        // The help button is always added, even when no purchase is open.
        buttons.add(Pages.half(tr("how"), null, "skyblock cages help"));
        return new Notes.Note("notes", tr("title"), body, buttons, 2,
                "skyblock projects notes");
    }

    private static Notes.Note helpNote() {
        MutableComponent explanation = Component.empty();
        // Joins five paragraphs, help.0 to help.4, with blank lines between them. Each one gets
        // the three clamp amounts as arguments.
        for (int i = 0; i < 5; i++) {
            explanation.append(i == 0 ? "" : "\n\n").append(tr("help." + i,
                    CLAMP.get(Items.NETHERITE_INGOT), CLAMP.get(Items.CRYING_OBSIDIAN),
                    CLAMP.get(Items.DIAMOND)));
        }
        return new Notes.Note("notes", tr("how"), List.of(Pages.line(explanation)),
                List.of(), 1, "skyblock cages");
    }

    /** Buys one cage or clamp with materials from the player's own inventory; returns 1 on success. */
    public static int buy(ServerPlayer player, String kind) {
        // An unknown kind or an unsuitable player returns 0 with no message.
        if (!SkyblockState.isSkyblock(player.level().getServer()) || !SkyblockConfig.get().cagesEnabled
                || player.isSpectator() || !player.isAlive()
                || !Set.of("zombie", "skeleton", "spider", "clamp").contains(kind)) return 0;
        if (!HitchingPost.stands(player)) {
            Overlay.send(player, tr("at_post").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        if (!eligible(player, kind)) {
            Overlay.send(player, tr("not_yet").withStyle(ChatFormatting.YELLOW));
            // Reopens the note with an empty section, which shows the progress page.
            Notes.open(player, "cages", "");
            return 0;
        }
        Map<Item, Integer> cost = kind.equals("clamp") ? CLAMP : ASSEMBLY;
        NonNullList<ItemStack> inventory = player.getInventory().getNonEquipmentItems();
        // Requires one empty slot before anything is taken, so the issued item has room once the
        // materials are consumed.
        if (inventory.stream().noneMatch(ItemStack::isEmpty)) {
            Overlay.send(player, tr("no_room").withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // The first pass only counts, so a shortfall in any ingredient leaves the inventory
        // untouched. Favorited stacks are ignored. Example: 40 iron with 20 of it favorited counts
        // as 20, which is short of 32.
        for (var ingredient : cost.entrySet()) {
            int held = inventory.stream().filter(stack -> stack.is(ingredient.getKey()) && !Favorites.is(stack))
                    .mapToInt(ItemStack::getCount).sum();
            if (held < ingredient.getValue()) {
                Overlay.send(player, tr("missing", ingredient.getValue(), new ItemStack(ingredient.getKey())
                        .getHoverName()).withStyle(ChatFormatting.YELLOW));
                return 0;
            }
        }
        // The second pass removes exactly the cost in inventory order. Example: stacks of 20 and
        // 16 iron against a cost of 32 shrink to 0 and 4, and later stacks lose nothing because
        // left is 0.
        for (var ingredient : cost.entrySet()) {
            int left = ingredient.getValue();
            for (ItemStack stack : inventory) {
                if (stack.is(ingredient.getKey()) && !Favorites.is(stack)) {
                    int removed = Math.min(left, stack.getCount());
                    stack.shrink(removed);
                    left -= removed;
                }
            }
        }
        player.getInventory().add(issue(player, kind));
        return 1;
    }

    /** Issues an item whose custom-data token is authorised only by BookState's carried record. */
    private static ItemStack issue(ServerPlayer player, String kind) {
        // The record is written as carried before the item exists, so the new stack is valid from
        // the moment it is created.
        String token = UUID.randomUUID().toString();
        BookState.get(player.level().getServer()).archive("cage/" + token, "carried/" + kind);
        ItemStack stack = new ItemStack(kind.equals("clamp") ? ModItems.BINDING_CLAMP : ModItems.CREATURE_CAGE);
        CompoundTag custom = new CompoundTag();
        custom.putString(TOKEN, token);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        // The name is built from the kind, e.g. "zombie" becomes "Zombie Cage (fixed creature)".
        // It is a literal string, not a translation key.
        stack.set(DataComponents.ITEM_NAME, Component.literal(kind.equals("clamp")
                ? "Binding Clamp" : kind.substring(0, 1).toUpperCase() + kind.substring(1)
                + " Cage (fixed creature)"));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(kind.equals("clamp")
                ? "Use on an earned cage or ordinary Nether blaze spawner."
                : "Use on a block to place. Redstone pauses spawning."), Component.literal(kind.equals(
                "clamp") ? "Single use. Removes the source without XP." : "Move with a Silk Touch pickaxe or Binding Clamp."))));
        return stack;
    }

    /**
     * Places only the exact carried token, at a position the player may
     * legitimately place into, and records the placed spawner's location.
     */
    public static boolean place(ServerPlayer player, BlockPos requested, ItemStack held, String token, String kind) {
        // Tokens that SpawnerRelocation recognises are handled wholly by it, and none of the
        // checks below apply.
        if (SpawnerRelocation.carried(player, token)) return SpawnerRelocation.place(player, requested, held, token);
        // The limit of 64 is a squared distance, meaning at most 8 blocks from the centre of the
        // target block.
        if (!SkyblockState.isSkyblock(player.level().getServer()) || !player.isAlive()
                || player.isSpectator() || held.isEmpty() || player.distanceToSqr(Vec3.atCenterOf(requested)) > 64) return false;
        ServerLevel level = player.level();
        BookState book = BookState.get(level.getServer());
        // Blaze is accepted because extract can issue a blaze cage. The record must be exactly
        // "carried/<kind>", and the stack's own token must match the argument, since this method
        // is public.
        if (!Set.of("zombie", "skeleton", "spider", "blaze").contains(kind)
                || !Objects.equals(book.archived("cage/" + token), "carried/" + kind)
                || !token(held).equals(token)) return false;
        // The target chunk must be loaded and the block replaceable. The player must be allowed to
        // interact and to use the item there, and no entity may stand in the spawner's space.
        if (!level.hasChunkAt(requested) || !level.getBlockState(requested).canBeReplaced()
                || !level.mayInteract(player, requested) || !player.mayUseItemAt(requested, Direction.UP, held)
                || !level.isUnobstructed(Blocks.SPAWNER.defaultBlockState(), requested, CollisionContext.of(player))) {
            return false;
        }
        // Maps the kind to a vanilla entity id, e.g. "zombie" becomes minecraft:zombie.
        Identifier id = Identifier.withDefaultNamespace(kind);
        if (!level.setBlockAndUpdate(requested, Blocks.SPAWNER.defaultBlockState())) return false;
        if (!(level.getBlockEntity(requested) instanceof SpawnerBlockEntity spawner)) return false;
        spawner.setEntityId(BuiltInRegistries.ENTITY_TYPE.getValue(id), level.getRandom());
        ((CageMarker) spawner).skyblock$cage(token);
        // The record moves to the placed form that movableKind later compares against, so the same
        // token can no longer place.
        book.archive("cage/" + token, "placed/" + level.dimension().identifier() + "/" + requested.asLong());
        // The stack shrinks only after the spawner is set and its record written.
        held.shrink(1);
        return true;
    }

    /** Spends a clamp to remove an eligible spawner and issue a fresh carried cage of its kind. */
    public static boolean extract(ServerPlayer player, BlockPos position, SpawnerBlockEntity expected, ItemStack clamp, String token) {
        if (!SkyblockState.isSkyblock(player.level().getServer()) || !player.isAlive()
                || player.isSpectator() || clamp.isEmpty() || player.distanceToSqr(Vec3.atCenterOf(position)) > 64)
            return false;
        ServerLevel level = player.level();
        // Identity check: the block entity must still be the exact object the listener saw at this
        // position.
        if (player.level().getBlockEntity(position) != expected) return false;
        BookState book = BookState.get(level.getServer());
        // The clamp's record must read "carried/clamp", and the stack's token must match.
        if (!"carried/clamp".equals(book.archived("cage/" + token)) || !token(clamp).equals(token)
                || !level.mayInteract(player, position) || !player.mayUseItemAt(position, Direction.UP, clamp)) return false;
        String kind = movableKind(level, expected);
        if (kind.isEmpty()) return false;
        // Shrinking a stack of two or more clamps frees no slot, so a free slot is needed for the
        // new cage. A lone clamp frees its own slot when it shrinks.
        if (clamp.getCount() != 1 && player.getInventory().getNonEquipmentItems().stream().noneMatch(ItemStack::isEmpty)) return false;
        // The old cage token is read before the block is removed.
        String old = managed(expected) ? ((CageMarker) expected).skyblock$cage() : "";
        // The spawner is replaced with air, so nothing drops from it here.
        if (!level.setBlockAndUpdate(position, Blocks.AIR.defaultBlockState())) return false;
        // The old placed record and the clamp's record both become "spent", so neither token can
        // act again.
        if (!old.isEmpty()) book.archive("cage/" + old, "spent");
        book.archive("cage/" + token, "spent");
        clamp.shrink(1);
        // The player receives a fresh carried cage of the extracted kind, which can be "blaze".
        player.getInventory().add(issue(player, kind));
        return true;
    }

    /** Silk Touch removal of a spawner is handled by {@link SpawnerRelocation}. */
    public static boolean silkDrop(ServerPlayer player, BlockPos at, SpawnerBlockEntity spawner, ItemStack pickaxe) {
        return SpawnerRelocation.drop(player, at, spawner.getBlockState(), spawner, pickaxe);
    }

    /**
     * Returns the creature kind if the spawner may be clamped, or an empty
     * string otherwise. A managed spawner must match its placed record; an
     * unmanaged one must be a blaze spawner in the Nether. Either way the
     * spawn data and settings must be vanilla defaults.
     */
    private static String movableKind(ServerLevel level, SpawnerBlockEntity spawner) {
        // A managed spawner is refused unless its record names this exact dimension and packed
        // position.
        if (managed(spawner) && !Objects.equals(BookState.get(level.getServer()).archived(
                "cage/" + ((CageMarker) spawner).skyblock$cage()),
                "placed/" + level.dimension().identifier() + "/" + spawner.getBlockPos().asLong())) return "";
        CompoundTag data = spawner.saveCustomOnly(level.registryAccess());
        // Reads SpawnData.entity.id and strips the "minecraft:" prefix, e.g. "minecraft:blaze"
        // becomes "blaze". A missing path gives an empty string.
        String kind = data.getCompound("SpawnData").flatMap(spawn -> spawn.getCompound("entity"))
                .flatMap(entity -> entity.getString("id")).orElse("").replace("minecraft:", "");
        // An unmanaged spawner qualifies only as a blaze spawner in the Nether.
        if (!managed(spawner) && (!kind.equals("blaze") || level.dimension() != Level.NETHER)) return "";
        if (!Set.of("zombie", "skeleton", "spider", "blaze").contains(kind)) return "";
        CompoundTag spawnData = data.getCompound("SpawnData").orElse(new CompoundTag());
        if (!ordinary(spawnData, kind)) return "";
        ListTag potentials = data.getList("SpawnPotentials").orElse(
                new ListTag());
        // Every spawn potential must also be plain for the same kind. An empty or missing list
        // passes.
        for (Tag tag : potentials) {
            if (!(tag instanceof CompoundTag entry) || !ordinary(entry.getCompound("data")
                    .orElse(new CompoundTag()), kind)) return "";
        }
        // Each setting must equal the listed default. A missing field reads as -1, so it never
        // matches. Example: MaxNearbyEntities of 8 refuses the spawner.
        for (var field : Map.of("MinSpawnDelay", 200, "MaxSpawnDelay", 800,
                "SpawnCount", 4, "MaxNearbyEntities", 6, "RequiredPlayerRange", 16,
                "SpawnRange", 4).entrySet()) {
            if (data.getIntOr(field.getKey(), -1) != field.getValue()) return "";
        }
        return kind;
    }

    /** True when the spawn data holds nothing but the plain entity id for the kind. */
    private static boolean ordinary(CompoundTag data, String kind) {
        CompoundTag entity = data.getCompound("entity").orElse(new CompoundTag());
        // Passes {entity:{id:"minecraft:zombie"}} for "zombie". Any extra key in either compound,
        // such as custom spawn rules, makes a size differ from 1 and fails.
        return data.size() == 1 && entity.size() == 1 && entity.getString("id")
                .orElse("").equals("minecraft:" + kind);
    }

    /** Reports the spawner's redstone, player-range and delay state. */
    public static String status(ServerLevel level, BlockPos pos, SpawnerBlockEntity spawner) {
        // A redstone signal is reported first, ahead of range and delay.
        if (level.hasNeighborSignal(pos)) return "Spawner: paused by redstone.";
        CompoundTag data = spawner.getUpdateTag(level.registryAccess());
        // The range comes from the saved spawner data and falls back to 16 when the field is
        // absent.
        int range = spawner.saveCustomOnly(level.registryAccess()).getIntOr("RequiredPlayerRange", 16);
        // The player search is measured from the centre of the spawner block.
        if (!level.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, range)) {
            return "Spawner: needs a living player within " + range + " blocks.";
        }
        return "Spawner: player present (range " + range + "); delay "
                + data.getIntOr("Delay", 0) + " ticks. Each attempted position is checked by vanilla for light, room and nearby creatures. A failed attempt is not proof of a single cause. Clear the spawn volume and move captured mobs away. Power with redstone to pause.";
    }
}
