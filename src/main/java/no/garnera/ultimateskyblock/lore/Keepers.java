/*
 * Runs keeper mobs tied to placed remains. A once-a-second server tick visits every placed remains
 * entry that has a keeper, spawning the mob when a player comes near or adding watch time while it
 * is calm. Each live keeper's id, watch and state sit in the persistent KEEPER attachment, while
 * fates are stored in LoreState by keeper id, and pass only lets a keeper appear while that map
 * holds nothing for its id. The damage and death hooks set up in register turn a struck calm
 * keeper hostile and settle a dead one; sparing and killing both end in settle.
 */
package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.contract.Verdict;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.ServerNames;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/// Keepers: named, persistent mobs that appear at placed remains. A calm keeper watched long enough is spared and leaves a keepsake; one struck by a player turns hostile. Either way its fate is recorded, so it never appears again.
public final class Keepers {
    private Keepers() {}

    /**
     * spawn adds this tag to every keeper, and find filters on it before reading any attachment.
     */
    public static final String TAG = "ultimateskyblock.keeper";

    /**
     * The attachment is persistent, so id, watch and state survive saving and reloading the
     * entity; a mob without it is not a keeper.
     */
    private static final AttachmentType<KeeperData> KEEPER = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "keeper"),
            builder -> builder.persistent(KeeperData.CODEC));

    /**
     * Call this once during init, because each call adds another tick listener and two more entity
     * event listeners.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Keepers::tick);

        // Damage is never cancelled; a player's hit only rouses a calm keeper.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
                    Features.guard("islet_scenes", () -> struck(entity, source));
                    return true;
                });

        // Any death of a keeper settles it as killed, credited to the killing player if there is one.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            KeeperData keeper = entity.getAttached(KEEPER);
            // Non-keepers and entities outside a server level are skipped before the feature
            // guard, so ordinary deaths cost only one attachment lookup.
            if (keeper == null || !(entity.level() instanceof ServerLevel level)) return;
            Features.guard("islet_scenes", () -> {
                MinecraftServer server = level.getServer();
                String id = keeper.id();
                // Kill credit is tried first, so a player who hurt the keeper earlier is credited
                // even if something else dealt the last blow; after that the damage source's
                // entity is tried, and otherwise who stays null.
                ServerPlayer killer = entity.getKillCredit() instanceof ServerPlayer killCredit
                        ? killCredit
                        : source.getEntity() instanceof ServerPlayer attacker ? attacker : null;
                settle(server, id, "killed", killer);
            });
        });
    }

    /**
     * Returns null for any mob that is not a keeper.
     */
    public static @Nullable KeeperData data(Mob mob) {
        return mob.getAttached(KEEPER);
    }

    /// Whether the mob is a keeper whose state keeps it from targeting this entity.
    public static boolean blocks(Mob mob, @Nullable LivingEntity target) {
        KeeperData keeper = mob.getAttached(KEEPER);
        // A null or non-player target is never blocked, and a hostile or spared keeper blocks
        // nothing.
        return keeper != null && KeeperRules.blocksTarget(keeper.state(), target instanceof Player);
    }

    private static void tick(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The pass runs only on ticks divisible by 20; for example, tick 40 runs and tick 41
        // returns early. Keepers, islet scenes and skyblock mode must all be on.
        if (server.getTickCount() % KeeperRules.SECOND != 0
                || !cfg.keepersEnabled || !cfg.isletScenesEnabled || !SkyblockState.isSkyblock(server)) return;
        Features.guard("islet_scenes", () -> {
            // The loop is timed under lore.tick, and try-with-resources closes the timer even when
            // a pass throws.
            try (var ignored = Perf.time("lore.tick")) {
                for (Remains.Placed placed : Remains.placed(server))
                    placed.entry().keeper().ifPresent(k -> pass(server, placed, k));
            }
        });
    }

    private static void pass(MinecraftServer server, Remains.Placed placed, RemainsData.Keeper k) {
        ServerLevel level = placed.level();
        BlockPos at = placed.origin().offset(k.at());
        // While the chunk at the keeper's spot is not loaded, this keeper is skipped entirely.
        if (!level.hasChunkAt(at)) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        String resolved = LoreState.peek(server).data().keepers().get(k.id());
        // A keeper that has wandered more than 48 blocks from its spot is not found, so this pass
        // treats it as absent.
        Mob live = find(level, at, k.id());
        if (live == null) {
            // Distance is measured to the block centre, and a squared distance of up to 1024 (32
            // blocks) counts as near; spectators never count.
            boolean near = level.players().stream().anyMatch(p -> !p.isSpectator()
                    && KeeperRules.spawnsNear(p.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5)));
            // cfg.keepersEnabled is already true here because tick returned otherwise, so
            // mayAppear turns on difficulty and whether the lore state holds a value for this id.
            if (near && KeeperRules.mayAppear(level.getDifficulty() == Difficulty.PEACEFUL, resolved, cfg.keepersEnabled))
                spawn(server, level, k, at);
            // A newly spawned keeper starts gathering watch on the next pass, not this one.
            return;
        }
        KeeperData data = live.getAttached(KEEPER);
        if (data == null || !KeeperRules.CALM.equals(data.state())) return; // only a calm keeper counts the watch
        // Unlike appearing, watching needs a living player within the configured radius, measured
        // to the mob itself rather than to its spot.
        boolean watched = level.players().stream().anyMatch(p ->
                KeeperRules.watcher(p.isSpectator(), p.isAlive(), p.distanceToSqr(live), cfg.keeperWatchRadius));
        // Each watched pass adds 20 and an unwatched pass adds nothing without resetting. For
        // example, keeperWatchTicks 600 needs 30 watched passes, about 30 seconds of watching.
        int watch = KeeperRules.watch(data.watch(), watched);
        if (KeeperRules.spared(watch, cfg.keeperWatchTicks)) {
            spare(server, level, live, k);
        } else if (watch != data.watch()) {
            live.setAttached(KEEPER, data.withWatch(watch));
        }
    }

    /// The live keeper with this id within 48 blocks of its spot, if any.
    private static @Nullable Mob find(ServerLevel level, BlockPos at, String id) {
        // The search box reaches 48 blocks from the spot in every direction, and the first tagged
        // mob with a matching id is returned.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(48.0),
                m -> m.entityTags().contains(TAG))) {
            KeeperData data = mob.getAttached(KEEPER);
            if (data != null && data.id().equals(id)) return mob;
        }
        return null;
    }

    private static void spawn(MinecraftServer server, ServerLevel level, RemainsData.Keeper k, BlockPos at) {
        // An id missing from the entity registry yields null, and the next line then returns
        // without spawning.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(k.entity())).orElse(null);
        if (!(type != null && type.create(level, EntitySpawnReason.EVENT) instanceof Mob mob)) return; // unknown type or not a mob - nothing spawns
        // The mob is centred on the block, with a random yaw in [0, 360) and zero pitch.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0f, 0.0f);
        // Keeps the keeper from despawning naturally while it waits to be spared or killed.
        mob.setPersistenceRequired();
        mob.setCustomName(Component.translatable("keeper.ultimateskyblock." + k.id() + ".name"));
        mob.setCustomNameVisible(true);
        mob.addTag(TAG);
        Item hand = BuiltInRegistries.ITEM.getValue(Identifier.parse(k.hand()));
        // Item ids ending in _banner go to the off hand; any other item goes to the main hand.
        EquipmentSlot slot = KeeperRules.offhand(k.hand()) ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
        mob.setItemSlot(slot, new ItemStack(hand));
        mob.setDropChance(slot, 0); // the held prop never drops
        // Every new keeper starts calm with zero watch.
        mob.setAttached(KEEPER, new KeeperData(k.id(), 0, KeeperRules.CALM));
        level.addFreshEntity(mob);
        LoreState.get(server).update(b -> b.keeper(k.id(), "alive"));
    }

    /// A player striking a calm keeper turns it hostile: it rises as a named elite and targets the attacker.
    private static void struck(LivingEntity entity, DamageSource source) {
        // Entities that are not mobs in a server level return at once.
        if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        KeeperData data = mob.getAttached(KEEPER);
        // Only the first player hit has an effect: once the state is hostile this returns early,
        // as it also does for hits from non-players.
        if (data == null || !KeeperRules.CALM.equals(data.state()) || !(source.getEntity() instanceof ServerPlayer player)) return;
        mob.setAttached(KEEPER, data.withState(KeeperRules.HOSTILE));
        // The elite affix comes from the keeper's remains row, with warded used when no row has
        // this id.
        RemainsData.Keeper row = row(data.id());
        Elites.riseAs(level, mob, player, ServerNames.keeper(data.id()),
                List.of(row == null ? "warded" : row.affix()));
        mob.setTarget(player);
    }

    private static RemainsData.@Nullable Keeper row(String id) {
        // Linear scan over all remains entries, returning the first keeper whose id matches.
        for (RemainsData.Entry entry : RemainsData.entries().values()) {
            Optional<RemainsData.Keeper> keeper = entry.keeper();
            if (keeper.isPresent() && keeper.get().id().equals(id)) return keeper.get();
        }
        return null;
    }

    private static void spare(MinecraftServer server, ServerLevel level, Mob mob, RemainsData.Keeper k) {
        mob.setAttached(KEEPER, new KeeperData(k.id(), 0, KeeperRules.SPARED));
        Cues.emit(level, mob.blockPosition(), "NOTABLE", "elite.spared");
        // The nearest player within 16 blocks, if any, is credited in settle, while the keepsake
        // parcel is queued under keeper/<id> whether or not a player is near.
        ServerPlayer who = level.getNearestPlayer(mob, 16.0) instanceof ServerPlayer near ? near : null;
        Deliveries.queue(server, "keeper/" + k.id(), ServerNames.keeperParcel(), List.of(keepsake(k)));
        // discard removes the mob without a death, so the AFTER_DEATH hook does not settle it a
        // second time as killed.
        mob.discard();
        settle(server, k.id(), "spared", who);
    }

    static ItemStack keepsake(RemainsData.Keeper k) {
        ItemStack pot = new ItemStack(Items.DECORATED_POT);
        List<Optional<ItemStackTemplate>> sides = new ArrayList<>(4);
        // k.keepsake() must hold at least four names, and only the first four are used. brick maps
        // to the brick item, and any other name maps to the vanilla sherd of that name; for
        // example, angler maps to minecraft:angler_pottery_sherd.
        for (int i = 0; i < 4; i++) {
            String name = k.keepsake().get(i);
            sides.add(Optional.of(new ItemStackTemplate(name.equals("brick") ? Items.BRICK
                    : BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name + "_pottery_sherd")))));
        }
        // The four sides are passed in list order to PotDecorations, whose components are back,
        // left, right and front.
        pot.set(DataComponents.POT_DECORATIONS, new PotDecorations(sides.get(0), sides.get(1), sides.get(2), sides.get(3)));
        return pot;
    }

    /// Records a keeper's final fate in the lore state, telemetry and the verdict.
    static void settle(MinecraftServer server, String id, String how, @Nullable ServerPlayer who) {
        // Callers here pass killed or spared as how. who is null when no player is credited and
        // goes as is to both telemetry calls.
        LoreState.get(server).update(b -> b.keeperSet(id, how));
        Telemetry.note(server, "keeper", id + ":" + how, who);
        Telemetry.marker(server, "hunt", who);
        Verdict.keeperSettled(server, id, how);
    }
}
