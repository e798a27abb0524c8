package no.garnera.ultimateskyblock.oath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.SkillSync;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.farming.GrowerOath;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/**
 * Oaths sworn at an Oathstone: swearing, changing and giving them back, and the
 * vows and perks each [Oath] carries.
 *
 * <p>Each vow refuses an action only while the player is [bound] — sworn, with
 * vows enabled, and not alone on the server.
 *
 * @see Vows
 */
public final class Oaths {
    /**
     * A mark stays live only while the mob is alive, not removed, the level's game time has not
     * passed `until`, and Quarry still reports it marked. Marks that fail this are pruned in
     * tryMark and once a second in tick.
     */
    private record Mark(LivingEntity mob, long until) {
        boolean live() {
            return mob.isAlive() && !mob.isRemoved() && mob.level().getGameTime() <= until && Quarry.marked(mob);
        }
    }

    /**
     * Reach in blocks, used for both the oathstone check in stone and the catalyst check in
     * keeper. closerThan is strict, so a distance of exactly 6 is out of reach.
     */
    private static final double STONE_REACH = 6;
    /** How recently a delver must have mined to count in [keeper].
     *
     *  @see #keeper */
    private static final long KEEPER_WINDOW_TICKS = 100;
    /** How long a hunter's mark lasts. */
    private static final int MARK_TICKS = 600;
    /** Glow colour of a hunter's mark. */
    private static final int MARK_COLOUR = 0xD84A6A;
    /** Per-oath dedupe window for vow lines. */
    private static final long VOW_LINE_TICKS = 240 * 50L;
    /**
     * Id of the retired oath, compared with the stored oath id in joined.
     */
    private static final String WARDEN = "warden";
    /** Game time each player last mined, read by [keeper]. */
    private static final Map<UUID, Long> MINED = new HashMap<>();
    /** The live marks each hunter holds. */
    private static final Map<UUID, List<Mark>> MARKS = new HashMap<>();
    /** Nuisance gate for the vow lines: (player, oath) → game time last spoken. */
    private static final Map<String, Long> VOW_LINES = new HashMap<>();

    /** Experience levels spent to change oath. */
    public static final int CHANGE_LEVELS = 10;

    private Oaths() {
    }

    public static void register() {
        UseBlockCallback.EVENT.register(Oaths::useBlock);
        UseItemCallback.EVENT.register(Oaths::useItem);
        AttackEntityCallback.EVENT.register(Oaths::attack);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(Oaths::allowDamage);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Oaths::afterDamage);
        PlayerBlockBreakEvents.BEFORE.register(Oaths::beforeBreak);
        ServerLivingEntityEvents.AFTER_DEATH.register(Oaths::afterDeath);
        ServerTickEvents.END_SERVER_TICK.register(Oaths::tick);
        // Handled on the server thread once the player has joined.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> joined(handler.player)));
        OathTier.register();
        Quarry.register();

        // These maps are static and so outlive a server in the same JVM. Clearing them on stop
        // keeps stale stones, mining times and marks from leaking into the next server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STONES.clear();
            MINED.clear();
            MARKS.clear();
            VOW_LINES.clear();
        });
    }

    /**
     * Whether island skills are on for this server.
     *
     * @param server the server
     * @return whether skills are active
     */
    public static boolean active(MinecraftServer server) {
        return Skills.active(server);
    }

    /**
     * The oath, if chosen.
     *
     * @param player the player
     * @return the [Oath], or null if none
     */
    public static @Nullable Oath of(ServerPlayer player) {
        // While skills are off this returns null even if an oath is stored, so every check built
        // on it treats the player as unsworn.
        return active(player.level().getServer()) ? Oath.byId(SkillState.get(player.level().getServer()).of(player.getUUID()).oath()) : null;
    }

    /**
     * The oath of a player known only by id.
     *
     * @param server the server
     * @param player who
     * @return their [Oath], or null if none
     */
    public static @Nullable Oath of(MinecraftServer server, UUID player) {
        return active(server) ? Oath.byId(SkillState.get(server).of(player).oath()) : null;
    }

    /**
     * Whether the player has sworn this oath; fake players never have.
     *
     * @param player who
     * @param oath   which one
     * @return whether they swore it
     */
    public static boolean sworn(ServerPlayer player, Oath oath) {
        // Fake players never count as sworn, whatever is stored under their UUID.
        return !(player instanceof FakePlayer) && of(player) == oath;
    }

    /**
     * Whether the oath's vows are binding on this player right now — vows enabled,
     * sworn, and not alone.
     *
     * @param player who
     * @param oath   which one
     * @return whether the vows reach them
     */
    public static boolean bound(ServerPlayer player, Oath oath) {
        // Vows disabled in config, or the oath not sworn, means the vow never refuses.
        if (!SkyblockConfig.get().oathVowsEnabled || !sworn(player, oath)) {
            return false;
        }
        // Vows only bind while another living, non-spectating real player is online.
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            // The player themself, fake players, spectators and dead players do not count. A lone
            // player is therefore never bound, and neither is one whose only company is
            // spectating.
            if (other != player && !(other instanceof FakePlayer) && !other.isSpectator() && other.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Plays the refusal sound and, at most once per [VOW_LINE_TICKS] per player and
     *  oath, tells the player which vow refused. */
    private static void vowRefuses(ServerPlayer player, Oath oath) {
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.LEAD_TIED, SoundSource.PLAYERS, 0.6F, 0.8F);
        // Overworld time is used so the dedupe window is the same whichever dimension the player
        // stands in.
        long now = player.level().getServer().overworld().getGameTime();
        // One key per player and oath, for example "<uuid>/hunter", so each oath's line is gated
        // separately.
        String key = player.getUUID() + "/" + oath.id();
        Long said = VOW_LINES.get(key);
        // The sound above plays on every refusal; only the line is gated. At 240 * 50 = 12000
        // ticks, a line spoken at 1000 stays silent through 12999 and may speak again at 13000.
        if (said != null && now - said < VOW_LINE_TICKS) {
            return;
        }
        VOW_LINES.put(key, now);
        Overlay.send(player, Component.translatable(
                "message.ultimateskyblock.vow_refuses",
                oath.displayName(), Component.translatable("oath.ultimateskyblock." + oath.id() + ".vow"))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * The warden oath is no longer offered: a player still holding it has it cleared on
     * join and is told so. Called from the JOIN callback (already on the server thread).
     */
    public static void joined(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        SkillState state = SkillState.get(server);
        // With skills off, a stored warden oath is left in place until a join while skills are on.
        if (!active(server)) {
            return;
        }
        if (WARDEN.equals(state.of(player.getUUID()).oath())) {
            // An empty id stores no oath. Clearing the sworn-at level makes mayUnswear false until
            // a new oath is sealed. Marking the player nudged keeps tick from also showing the
            // oath_ready hint.
            state.setOath(player.getUUID(), "");
            OathState.get(server).clearSwornAt(player.getUUID());
            OathState.get(server).nudge(player.getUUID());
            Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.oath_warden_gone").withStyle(ChatFormatting.YELLOW));
            // Tell the client so the cleared oath shows immediately.
            SkillSync.sendAll(player);
        }
    }

    /** Opens the oathstone page: the choice of oaths if none is sworn, otherwise the
     *  sworn oath with its unswear and forswear buttons. */
    public static void openAt(ServerPlayer player, BlockPos stone) {
        if (player.isSpectator()) {
            return;
        }
        // The stone is remembered before anything else, so that later swear, change, forswear and
        // back calls can pass the reach check in stone.
        STONES.put(player.getUUID(), stone.immutable());
        Oath sworn = of(player);
        if (sworn == null) {
            choose(player, false);
            return;
        }
        MinecraftServer server = player.level().getServer();
        SkillState.PlayerSkills skills = SkillState.get(server).of(player.getUUID());
        List<PageButton> actions = new ArrayList<>();
        // The unswear button appears only while the favoured skill has not risen past its level at
        // swearing.
        if (mayUnswear(server, player.getUUID())) {
            actions.add(Pages.half(Component.translatable("message.ultimateskyblock.oath_unswear_button"),
                    Component.translatable("message.ultimateskyblock.oath_unswear_tip",
                            sworn.favoured().displayName()), "skyblock oath unswear"));
        }
        // A player who has already changed once gets no forswear button.
        if (!skills.forsworn()) {
            actions.add(Pages.half(Component.translatable("message.ultimateskyblock.oath_forswear_button"),
                    Component.translatable("message.ultimateskyblock.oath_forswear_tip"), "skyblock oath forswear"));
        }
        List<PageBlock> body = new ArrayList<>();
        body.add(Pages.line(Component.translatable("message.ultimateskyblock.oath_yours",
                sworn.favoured().displayName(), Skills.level(server, player.getUUID(), sworn.favoured()))
                .withStyle(ChatFormatting.GOLD)));
        // The sworn oath's own page follows the standing line.
        body.addAll(page(player, sworn));
        OathPaths.addToPage(player, sworn, body, actions);
        Pages.open(player, "oathstone",
                Component.translatable("message.ultimateskyblock.oath_title_sworn", sworn.displayName()),
                body, actions, 2, null);
    }

    /** The legend line drawn under each [Oath] page — dim italic,
     *  so it reads as aside rather than instruction. */
    private static Component legend(Oath oath) {
        return Component.translatable("oath.ultimateskyblock." + oath.id() + ".legend")
                .withStyle(ChatFormatting.ITALIC, ChatFormatting.DARK_GRAY);
    }

    /**
     * The list of oaths, each button leading to its confirm page ([preview]); taken
     * oaths show who holds them.
     *
     * @param player      who
     * @param forswearing whether the player is choosing a new oath in place of theirs
     */
    private static void choose(ServerPlayer player, boolean forswearing) {
        MinecraftServer server = player.level().getServer();
        SkillState state = SkillState.get(server);
        List<PageButton> actions = new ArrayList<>();
        for (Oath oath : Oath.values()) {
            UUID holder = state.holderOf(oath.id());
            Component label = Component.translatable("message.ultimateskyblock.oath_choice",
                    oath.displayName(), oath.favoured().displayName());
            if (holder != null) {
                // Your own name comes from the live player, so there is no cache lookup.
                String name = holder.equals(player.getUUID()) ? player.getName().getString() : nameOf(server, holder);
                label = Component.translatable("message.ultimateskyblock.oath_taken", oath.displayName(), name)
                        .withStyle(ChatFormatting.DARK_GRAY);
            }
            // Each button wears the icon of the oath's favoured skill.
            actions.add(Pages.half(label, describe(oath), "skyblock oath preview " + oath.id())
                    .withDress(PageButton.Dress.row(
                            BuiltInRegistries.ITEM.getKey(oath.favoured().icon()), 0, Component.empty())));
        }
        var config = SkyblockConfig.get();
        Component tribute = Component.translatable(forswearing ? "message.ultimateskyblock.oath_forswear_body"
                : config.oathVowsEnabled ? "message.ultimateskyblock.oath_body_legacy" : "message.ultimateskyblock.oath_body");
        // The maybe-later button only dismisses the page.
        PageButton later = Pages.half(Component.translatable("message.ultimateskyblock.reward_later"), null, null);
        Pages.choose(player, "oathstone", Component.translatable(forswearing ? "message.ultimateskyblock.oath_title_forswear"
                        : "message.ultimateskyblock.oath_title"),
                List.of(Pages.line(tribute)), actions, 2, later);
    }

    /**
     * The confirm page each [choose] entry leads to: the oath's page, the terms of
     * swearing (or changing), and the swear button. When the oath is held by someone
     * else, or the player may not change again, a notice is shown instead. [swear]
     * and [change] re-check all of it.
     *
     * @param player who
     * @param id     which oath
     * @return 1 if a page opened, else 0
     */
    public static int preview(ServerPlayer player, String id) {
        Oath oath = Oath.byId(id);
        MinecraftServer server = player.level().getServer();
        if (oath == null || !active(server) || player.isSpectator()) {
            return 0;
        }
        // A player who already holds an oath is changing it rather than swearing.
        Oath current = of(player);
        boolean forswearing = current != null;
        UUID holder = SkillState.get(server).holderOf(oath.id());
        // Open means no one holds the oath, and either this is a first swearing or the player has
        // not yet changed. An oath the player already holds has a holder, so previewing it shows
        // the held notice.
        boolean open = holder == null && (!forswearing || !SkillState.get(server).of(player.getUUID()).forsworn());
        List<PageBlock> body = new ArrayList<>(page(player, oath));
        Component terms = !open
                ? (holder != null
                        ? Component.translatable("message.ultimateskyblock.oath_held", oath.displayName(), nameOf(server, holder))
                                : Component.translatable("message.ultimateskyblock.oath_cannot_forswear"))
                        .withStyle(ChatFormatting.RED)
                : Component.translatable(forswearing ? "message.ultimateskyblock.oath_terms_change" : "message.ultimateskyblock.oath_terms",
                        oath.favoured().displayName())
                        .withStyle(ChatFormatting.YELLOW);
        // Index 1 puts the terms right after the icon block and before the rest. page always
        // returns at least the icon block and the legend, so the index is valid.
        body.add(1, Pages.line(terms));
        Component title = Component.translatable("message.ultimateskyblock.oath_title_preview", oath.displayName());
        // Back returns to the forswear choice when changing, else to the stone.
        PageButton back = Pages.half(Component.translatable("gui.back"), null,
                forswearing ? "skyblock oath forswear" : "skyblock oath back");
        if (!open) {
            Pages.notice(player, "oathstone", title, body, back);
            return 1;
        }
        Component swearLabel = Component.translatable(forswearing ? "message.ultimateskyblock.oath_change_button"
                : "message.ultimateskyblock.oath_swear_button", oath.displayName()).withStyle(ChatFormatting.GREEN);
        PageButton swear = Pages.half(swearLabel,
                forswearing ? Component.translatable("message.ultimateskyblock.oath_forswear_tip") : null,
                "skyblock oath " + (forswearing ? "change " : "swear ") + oath.id());
        if (forswearing) {
            // Changing costs CHANGE_LEVELS levels, shown on the button and asked to
            // confirm; without them the button is disabled.
            int have = player.experienceLevel;
            // The cost and the confirm prompt are attached even to the disabled button, so the
            // price shows either way.
            var price = PageButton.Dress.NONE
                    .withCosts(List.of(new PageButton.Cost(
                            Identifier.withDefaultNamespace("experience_bottle"), CHANGE_LEVELS, have)))
                    .withConfirm(Component.translatable(
                            "screen.ultimateskyblock.ledger.oath.change_confirm",
                            oath.displayName(), CHANGE_LEVELS, have));
            // With, say, 7 levels the button is disabled and reports 3 short (10 - 7).
            swear = (have >= CHANGE_LEVELS ? swear
                    : Pages.disabled(swearLabel,
                            Component.translatable("screen.ultimateskyblock.ledger.you_have_short",
                                    have, CHANGE_LEVELS - have), 150))
                    .withDress(price);
        }
        Pages.confirm(player, "oathstone", title, body, swear, back);
        return 1;
    }

    /** The stone each player last opened, for [back] and the reach check in [stone]. */
    private static final Map<UUID, BlockPos> STONES = new HashMap<>();

    /**
     * The preview's Back destination: reopens the stone the player last used, if it
     * is still in reach.
     *
     * @param player who
     * @return 1 if a page opened, else 0
     */
    public static int back(ServerPlayer player) {
        BlockPos stone = stone(player);
        if (stone == null) {
            return 0;
        }
        openAt(player, stone);
        return 1;
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            return online.getName().getString();
        }
        // A player never seen by the name cache shows as "?".
        return server.services().nameToIdCache().get(id).map(p -> p.name()).orElse("?");
    }

    /**
     * The oath's favoured skill, its ability and its vow (or a note that vows are
     * disabled), one line each.
     *
     * @param oath which one
     * @return the text
     */
    public static Component describe(Oath oath) {
        return Component.empty()
                .append(Component.translatable("message.ultimateskyblock.oath_favours", oath.favoured().displayName())).append("\n")
                .append(Component.translatable("oath.ultimateskyblock." + oath.id() + ".ability").withStyle(ChatFormatting.GREEN)).append("\n")
                .append(Component.translatable(SkyblockConfig.get().oathVowsEnabled ? "oath.ultimateskyblock." + oath.id() + ".vow" : "message.ultimateskyblock.vows_disabled")
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * One oath, fully, as page blocks: the favoured skill's icon beside the first
     * block, the remaining blocks, then the legend.
     *
     * @param player who reads (for the standing line)
     * @param oath   which one
     * @return the page blocks
     */
    private static List<PageBlock> page(ServerPlayer player, Oath oath) {
        List<Component> blocks = blocks(player, oath);
        List<PageBlock> body = new ArrayList<>();
        // blocks always yields the favours block first, so getFirst never meets an empty list.
        body.add(Pages.icon(oath.favoured().icon(), blocks.getFirst()));
        // The first block already sits beside the icon; the rest follow as lines.
        for (Component block : blocks.subList(1, blocks.size())) {
            body.add(Pages.line(block));
        }
        body.add(Pages.line(legend(oath)));
        return body;
    }

    private static List<Component> blocks(ServerPlayer player, Oath oath) {
        String key = "oath.ultimateskyblock." + oath.id();
        List<Component> blocks = new ArrayList<>();
        blocks.add(Component.translatable("message.ultimateskyblock.oath_favours", oath.favoured().displayName()).withStyle(ChatFormatting.GOLD));
        blocks.add(Component.empty()
                .append(Component.translatable("message.ultimateskyblock.oath_given", Component.translatable(key + ".given")).withStyle(ChatFormatting.GREEN)).append("\n")
                .append(Component.translatable(key + ".ability")));
        // The vow's teaching in one block — what binds, what it forbids, who else is
        // around, and the witness rule; only when vows are enabled.
        if (SkyblockConfig.get().oathVowsEnabled) {
            // The "leans on" line reads who is online now, so the page text changes as players
            // come and go.
            blocks.add(Component.empty()
                    .append(Component.translatable("message.ultimateskyblock.oath_bound", Component.translatable(key + ".bound"))
                            .withStyle(ChatFormatting.RED)).append("\n")
                    .append(Component.translatable(key + ".vow").withStyle(ChatFormatting.GRAY)).append("\n")
                    .append(leansOn(player, oath).copy().withStyle(ChatFormatting.GRAY)).append("\n")
                    .append(Component.translatable("message.ultimateskyblock.oath_witnessed_legacy")
                            .withStyle(ChatFormatting.AQUA)));
        } else {
            blocks.add(Component.translatable("message.ultimateskyblock.vows_disabled").withStyle(ChatFormatting.GRAY));
        }
        // What the oath brings later, in one block.
        blocks.add(Component.empty()
                .append(Component.translatable("message.ultimateskyblock.oath_later", oath.favoured().displayName())
                        .withStyle(ChatFormatting.GRAY)).append("\n")
                .append(later("message.ultimateskyblock.oath_tier", key + ".picks")).append("\n")
                .append(later("message.ultimateskyblock.oath_heirloom", key + ".heirloom")).append("\n")
                .append(later("message.ultimateskyblock.oath_grows", key + ".grows")).append("\n")
                .append(later("message.ultimateskyblock.oath_oathforged", key + ".oathforged")));
        return blocks;
    }

    /**
     * The same blocks as the oath's page, joined into one text.
     *
     * @param player who reads
     * @param oath   which one
     * @return the text
     */
    public static Component details(ServerPlayer player, Oath oath) {
        MutableComponent out = Component.empty();
        for (Component block : blocks(player, oath)) {
            out.append(block).append("\n");
        }
        return out;
    }

    /** One "coming later" line, gray. */
    private static Component later(String line, String what) {
        return Component.translatable(line, Component.translatable(what)).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Which other online players hold a different oath (or none), and what this oath
     * covers for them.
     *
     * @param player who reads
     * @param oath   the one the reader is looking at
     * @return a line naming the others, or nobody
     */
    private static Component leansOn(ServerPlayer player, Oath oath) {
        List<Component> mates = new ArrayList<>();
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) {
            Oath theirs = of(other);
            // of(other) is null for players without an oath, and that is listed as "no oath".
            // Players who share the oath being read are left out, as are fake players and
            // spectators.
            if (other != player && !(other instanceof FakePlayer) && !other.isSpectator() && theirs != oath) {
                mates.add(Component.translatable("message.ultimateskyblock.oath_mate",
                        other.getDisplayName(), theirs == null ? Component.translatable("message.ultimateskyblock.oath_no_oath") : theirs.displayName()));
            }
        }
        if (mates.isEmpty()) {
            return Component.translatable("message.ultimateskyblock.oath_leans_nobody");
        }
        return Component.translatable("message.ultimateskyblock.oath_leans",
                ComponentUtils.formatList(mates, Component.literal(", ")),
                Component.translatable("oath.ultimateskyblock." + oath.id() + ".covers"));
    }

    /** The stone the player last opened, if it is still an oathstone within reach;
     *  otherwise tells them they need to stand at one. */
    private static @Nullable BlockPos stone(ServerPlayer player) {
        BlockPos stone = STONES.get(player.getUUID());
        // Any failure here (no stone remembered, out of reach, or the block no longer an
        // oathstone) sends the need-stone message. Callers then return 0 without a message of
        // their own.
        if (stone == null || !player.blockPosition().closerThan(stone, STONE_REACH)
                || !player.level().getBlockState(stone).is(ModBlocks.OATHSTONE)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_need_stone"));
            return null;
        }
        return stone;
    }

    /**
     * Swear an oath nobody holds, at the stone in reach.
     *
     * @param player who
     * @param id     which oath
     * @return 1 on swearing, else 0
     */
    public static int swear(ServerPlayer player, String id) {
        Oath oath = Oath.byId(id);
        MinecraftServer server = player.level().getServer();
        if (oath == null || !active(server) || player.isSpectator()) {
            return 0;
        }
        // Checks run in this order: already sworn, then held, then the stone. A player far from a
        // stone still learns first that the oath is taken.
        if (of(player) != null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_already", of(player).displayName()));
            return 0;
        }
        UUID holder = SkillState.get(server).holderOf(oath.id());
        // Each oath has at most one holder.
        if (holder != null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_held", oath.displayName(), nameOf(server, holder)));
            return 0;
        }
        BlockPos stone = stone(player);
        if (stone == null) {
            return 0;
        }
        // Swearing costs nothing.
        SkillState.get(server).setOath(player.getUUID(), oath.id());
        Hints.deed(player, "oath_sworn");
        if (oath == Oath.HUNTER) {
            Hints.on(player, "oath_hunter_sworn");
        }
        Telemetry.note(server, "oath", oath.id(), player);
        Echoes.collect(server, "oath/" + oath.id(), player);
        sealAt(player, stone, oath);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.oath_sworn",
                player.getDisplayName(), oath.displayName()).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Whether the player may give their oath back — their favoured skill has not
     * levelled past where it stood when they swore.
     *
     * @param server the server
     * @param player who
     * @return whether their oath may dissolve
     */
    public static boolean mayUnswear(MinecraftServer server, UUID player) {
        Oath oath = of(server, player);
        OptionalInt at = OathState.get(server).swornAt(player);
        // With no recorded sworn-at level, for example after joined cleared the warden oath,
        // unswearing is refused. Sworn at level 5: level 5 may unswear, level 6 may not.
        return oath != null && at.isPresent() && Skills.level(server, player, oath.favoured()) <= at.getAsInt();
    }

    /**
     * Give the oath back at the stone in reach, allowed only while [mayUnswear]; the
     * stone's glyph is cleared if it shows this oath.
     *
     * @param player who
     * @return 1 on unswearing, else 0
     */
    public static int unswear(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Oath oath = of(player);
        if (oath == null || player.isSpectator()) {
            return 0;
        }
        if (!mayUnswear(server, player.getUUID())) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_cannot_unswear", oath.favoured().displayName()));
            return 0;
        }
        BlockPos stone = stone(player);
        if (stone == null) {
            return 0;
        }
        // An empty id stores no oath, freeing it for others; the sworn-at level goes with it.
        SkillState.get(server).setOath(player.getUUID(), "");
        OathState.get(server).clearSwornAt(player.getUUID());
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(stone);
        // The glyph is cleared only if the stone shows this oath, so a stone bearing another
        // oath's glyph keeps it.
        if (state.getValue(OathstoneBlock.OATH) == OathGlyph.of(oath)) {
            level.setBlockAndUpdate(stone, state.setValue(OathstoneBlock.OATH, OathGlyph.NONE));
        }
        level.playSound(null, stone, SoundEvents.LEAD_UNTIED, SoundSource.BLOCKS, 1, 1);
        // Tell the client the oath is gone.
        SkillSync.sendAll(player);
        OathTier.refreshTab(player);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.oath_unsworn",
                player.getDisplayName(), oath.displayName()).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Open the choice of a new oath, for a sworn player who has not changed before and
     * stands at a stone.
     *
     * @param player who
     * @return 1 if the choice opened, else 0
     */
    public static int forswear(ServerPlayer player) {
        SkillState.PlayerSkills skills = SkillState.get(player.level().getServer()).of(player.getUUID());
        if (of(player) == null || skills.forsworn()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_cannot_forswear"));
            return 0;
        }
        if (stone(player) == null) {
            return 0;
        }
        choose(player, true);
        return 1;
    }

    /**
     * Change oath at the stone in reach, spending [CHANGE_LEVELS] levels; the player is
     * forsworn afterwards. Refused when the player is forsworn, holds no oath, picks
     * the same oath, or picks one held by someone else.
     *
     * @param player who stands at the stone
     * @param id     the new oath
     * @return 1 on a change, 0 on a refusal
     */
    public static int change(ServerPlayer player, String id) {
        Oath oath = Oath.byId(id);
        MinecraftServer server = player.level().getServer();
        Oath old = of(player);
        SkillState state = SkillState.get(server);
        // Every refusal of this kind gives the same cannot-forswear message, including picking the
        // oath already held.
        if (oath == null || old == null || oath == old || state.of(player.getUUID()).forsworn()
                || player.isSpectator()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_cannot_forswear"));
            return 0;
        }
        UUID holder = state.holderOf(oath.id());
        if (holder != null) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_held", oath.displayName(), nameOf(server, holder)));
            return 0;
        }
        BlockPos stone = stone(player);
        if (stone == null) {
            return 0;
        }
        // Levels are checked only after every other refusal, so they are never taken from a
        // refused change.
        if (player.experienceLevel < CHANGE_LEVELS) {
            // The plain message only when the hint isn't shown.
            if (!Hints.on(player, "oath_level_short")) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.oath_cost"));
            }
            return 0;
        }
        // Levels are spent before the oath is switched.
        player.giveExperienceLevels(-CHANGE_LEVELS);
        state.setOath(player.getUUID(), oath.id());
        Hints.deed(player, "oath_changed");
        if (oath == Oath.HUNTER) {
            Hints.on(player, "oath_hunter_sworn");
        }
        // Forsworn is set for good, so preview, forswear and change all refuse any further change.
        state.setForsworn(player.getUUID(), true);
        sealAt(player, stone, oath);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("message.ultimateskyblock.oath_changed",
                player.getDisplayName(), old.displayName(), oath.displayName()).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Settle a new oath — shared by the first swearing and a change: records the
     * favoured level at swearing, sets the stone's glyph, and announces it.
     *
     * @param player who just swore
     * @param effigy the stone they stand at
     * @param oath   which they swore
     */
    private static void sealAt(ServerPlayer player, BlockPos effigy, Oath oath) {
        ServerLevel level = player.level();
        // The baseline for mayUnswear is the favoured skill's level right now. After a change it
        // is the new oath's favoured skill.
        OathState.get(level.getServer()).setSwornAt(player.getUUID(), Skills.level(level.getServer(), player.getUUID(), oath.favoured()));
        level.setBlockAndUpdate(effigy, level.getBlockState(effigy).setValue(OathstoneBlock.OATH, OathGlyph.of(oath)));
        level.playSound(null, effigy, Sfx.OATH_SWORN, SoundSource.BLOCKS, 1, 1);
        Signals.emit(level, effigy.above(), Signals.Tier.MAJOR, Signals.cue("oath.sworn"));
        SkillSync.sendAll(player);
        OathTier.refreshTab(player);
        SkyTriggers.OATH_SWORN.trigger(player, oath.id());
    }

    /**
     * Tells the player who holds each oath.
     *
     * @param player who asked
     * @return 1, or 0 when skills are off
     */
    public static int list(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!active(server)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.skills_off"));
            return 0;
        }
        SkillState state = SkillState.get(server);
        for (Oath oath : Oath.values()) {
            UUID holder = state.holderOf(oath.id());
            Component who = holder == null
                    ? Component.translatable("message.ultimateskyblock.oath_free").withStyle(ChatFormatting.GRAY)
                    : Component.literal(nameOf(server, holder)).withStyle(ChatFormatting.GOLD);
            player.sendSystemMessage(Component.translatable("message.ultimateskyblock.oath_line", oath.displayName(), who));
        }
        return 1;
    }

    /**
     * Whether this wear on the catalyst is skipped: a DELVER-sworn player near it
     * mined within [KEEPER_WINDOW_TICKS] with a pickaxe in hand, and a one in
     * `delverWearSkip` roll succeeds.
     *
     * @param level    the level
     * @param catalyst where the wear happens
     * @return whether this wear is skipped
     */
    public static boolean keeper(ServerLevel level, BlockPos catalyst) {
        if (!active(level.getServer())) {
            return false;
        }
        long now = level.getGameTime();
        // The first qualifying player in the level decides, with a single roll. Other qualifying
        // players add no further chances.
        for (ServerPlayer player : level.players()) {
            Long mined = MINED.get(player.getUUID());
            // A player who never mined here is absent from MINED and never qualifies.
            if (mined == null || now - mined > KEEPER_WINDOW_TICKS
                    || !player.blockPosition().closerThan(catalyst, STONE_REACH)
                    || !sworn(player, Oath.DELVER)
                    || !player.getMainHandItem().is(ItemTags.PICKAXES)) {
                continue;
            }
            // Math.max guards a zero or negative setting. At 1 every wear is skipped; at 4 about
            // one in four is.
            return level.getRandom().nextInt(Math.max(1, SkyblockConfig.get().delverWearSkip)) == 0;
        }
        return false;
    }

    /** Remembers when the player last mined, for [keeper]. */
    public static void onMined(ServerPlayer player) {
        // Entries are replaced on each mine and removed only when the server stops.
        MINED.put(player.getUUID(), player.level().getGameTime());
    }

    /**
     * Whether the delver's vow binds the player.
     *
     * @param player who
     * @return whether they swore delver while not alone
     */
    public static boolean earthbound(ServerPlayer player) {
        return bound(player, Oath.DELVER);
    }

    /** The forester's vow refusals, the forester's sapling grafting, and the grower's
     *  bone meal. */
    private static InteractionResult useBlock(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level) || !active(level.getServer())) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // The vow refusal comes before grafting and bone meal, so a bound forester holding a
        // forbidden item does neither.
        if (Vows.forbids(Oath.FORESTER, held) && bound(player, Oath.FORESTER)) {
            vowRefuses(player, Oath.FORESTER);
            return InteractionResult.FAIL;
        }
        // Sneak with a sapling on natural leaves to take a cutting of their own kind.
        if (held.is(ItemTags.SAPLINGS) && player.isShiftKeyDown()
                && sworn(player, Oath.FORESTER) && state.is(BlockTags.LEAVES)
                && state.hasProperty(LeavesBlock.PERSISTENT) && !state.getValue(LeavesBlock.PERSISTENT)) {
            return graft(player, level, pos, state, held);
        }
        if (held.is(Items.BONE_MEAL) && sworn(player, Oath.GROWER)) {
            return greenThumb(player, level, pos, state, held);
        }
        return InteractionResult.PASS;
    }

    /**
     * Exchange the held sapling for one matching the leaves, removing the leaves.
     *
     * @param player swearer, holding the sapling
     * @param level  the world
     * @param pos    the leaves
     * @param state  the leaves themselves (for their wood)
     * @param held   the sapling, spent
     * @return pass unless it grafted
     */
    private static InteractionResult graft(ServerPlayer player, ServerLevel level, BlockPos pos,
                                           BlockState state, ItemStack held) {
        Item sapling = saplingOf(state.getBlock());
        // Leaves with no matching sapling, or a sapling already of that kind, fall through to
        // normal use.
        if (sapling == null || held.is(sapling)) {
            return InteractionResult.PASS;
        }
        held.consume(1, player);
        ItemStack cutting = new ItemStack(sapling);
        // With a full inventory the cutting is dropped at the player.
        if (!player.getInventory().add(cutting)) {
            player.drop(cutting, false, Prediction.SERVER_ONLY);
        }
        // false destroys the leaves with no drops, so the cutting is the only yield.
        level.destroyBlock(pos, false, player);
        level.playSound(null, pos, SoundEvents.GRASS_PLACE, SoundSource.PLAYERS, 1, 1.2F);
        return InteractionResult.SUCCESS;
    }

    /** The sapling for leaves, by name: `x_leaves` gives `x_sapling`, with azalea and
     *  mangrove as exceptions; null when there is no such item. */
    private static @Nullable Item saplingOf(Block leaves) {
        String path = BuiltInRegistries.BLOCK.getKey(leaves).getPath();
        if (!path.endsWith("_leaves")) {
            return null;
        }
        String wood = path.substring(0, path.length() - "_leaves".length());
        // For example, oak_leaves gives oak_sapling, flowering_azalea_leaves gives
        // flowering_azalea, and mangrove_leaves gives mangrove_propagule.
        String name = switch (wood) {
            case "azalea" -> "azalea";
            case "flowering_azalea" -> "flowering_azalea";
            case "mangrove" -> "mangrove_propagule";
            default -> wood + "_sapling";
        };
        // A derived name with no registered item gives null rather than a default item.
        return BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(name)).orElse(null);
    }

    /**
     * The grower's bone meal: full growth once the grower's tier allows it; before
     * that it ages nether wart and grows sugar cane or cactus up to three tall.
     * Consumes the bone meal only when something actually grew.
     */
    private static InteractionResult greenThumb(ServerPlayer player, ServerLevel level,
            BlockPos pos, BlockState state, ItemStack held) {
        // Once the tier allows it, full growth takes over completely and the older rules below are
        // skipped.
        if (OathTier.grown(player, Oath.GROWER)) {
            return GrowerOath.fullGrowth(player, level, pos, state, held);
        }
        boolean grew = false;
        if (state.is(Blocks.NETHER_WART)) {
            int age = state.getValue(NetherWartBlock.AGE);
            // Wart already at max age does not grow and does not use the bone meal.
            if (age < NetherWartBlock.MAX_AGE) {
                level.setBlockAndUpdate(pos, state.setValue(NetherWartBlock.AGE, age + 1));
                grew = true;
            }
        } else if (state.is(Blocks.SUGAR_CANE) || state.is(Blocks.CACTUS)) {
            // Find the column's foot and top.
            BlockPos bottom = pos;
            // Both walks follow the connected column of the same block, so using it on any segment
            // measures the whole column.
            while (level.getBlockState(bottom.below()).is(state.getBlock())) {
                bottom = bottom.below();
            }
            BlockPos top = pos;
            while (level.getBlockState(top.above()).is(state.getBlock())) {
                top = top.above();
            }
            BlockPos above = top.above();
            BlockState grown = state.getBlock().defaultBlockState();
            // Grow only while the column is shorter than three blocks.
            if (top.getY() - bottom.getY() < 2
                    && level.getBlockState(above).isAir() && grown.canSurvive(level, above)) {
                level.setBlockAndUpdate(above, grown);
                grew = true;
            }
        }
        // Nothing grew, so the event passes on and vanilla bone meal handling may still run.
        if (!grew) {
            return InteractionResult.PASS;
        }
        held.consume(1, player);
        // Bone meal growth particles.
        level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, pos, 15);
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult useItem(Player who, Level world, InteractionHand hand) {
        if (!(who instanceof ServerPlayer player) || !active(player.level().getServer())) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // Each vow is checked separately, so a player bound by either oath is refused.
        if (Vows.forbids(Oath.HUNTER, held) && bound(player, Oath.HUNTER)) {
            vowRefuses(player, Oath.HUNTER);
            return InteractionResult.FAIL;
        }
        // Fire charges are forbidden by the forester's vow.
        if (held.is(Items.FIRE_CHARGE) && bound(player, Oath.FORESTER)) {
            vowRefuses(player, Oath.FORESTER);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Attacking is its own entry point, so the grower's vow refuses the hit itself
     * here as well as in [allowDamage].
     */
    private static InteractionResult attack(Player who, Level world, InteractionHand hand, Entity target,
            @Nullable EntityHitResult hit) {
        if (!(who instanceof ServerPlayer player) || !active(player.level().getServer())) {
            return InteractionResult.PASS;
        }
        // The hit is refused before any damage; allowDamage catches damage that reaches the animal
        // by other paths.
        if (gentle(player, target)) {
            vowRefuses(player, Oath.GROWER);
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /** A hunter's landed hit on a living mob may mark it ([tryMark]). */
    private static void afterDamage(LivingEntity entity, DamageSource source, float baseDamage,
                                    float damage, boolean blocked) {
        // A hit that was fully blocked marks nothing, but a partly blocked hit that still dealt
        // damage does.
        if (!(source.getEntity() instanceof ServerPlayer hunter)
                || !(entity.level() instanceof ServerLevel)
                || !entity.isAlive()
                || blocked && damage <= 0) {
            return;
        }
        tryMark(hunter, entity, "hit");
    }

    /**
     * Marks the mob for the hunter if it is alive and counts for the bestiary, the
     * hunter is a sworn, earning HUNTER, Quarry does not make it immune, the hunter
     * has a free mark, and no one already hunts it.
     *
     * @param hunter who is hunting
     * @param entity what they hunt
     * @param via    how the mark was laid
     * @return whether a mark was laid this call
     */
    static boolean tryMark(ServerPlayer hunter, LivingEntity entity, String via) {
        // In the last line && binds tighter than ||, so immunity counts only when Quarry is
        // enabled.
        if (!entity.isAlive()
                || !BestiaryData.counts(entity)
                || !sworn(hunter, Oath.HUNTER)
                || !Skills.earning(hunter)
                || Quarry.enabled(hunter.level().getServer()) && Quarry.immune(entity)) {
            return false;
        }
        // Prune lapsed marks first so they don't take up a slot.
        List<Mark> marks = MARKS.computeIfAbsent(hunter.getUUID(), id -> new ArrayList<>());
        // Pruning before the count means lapsed marks free their slots.
        marks.removeIf(mark -> !mark.live());
        // A mob already marked by anyone, this hunter included, cannot be marked again.
        if (marks.size() >= HunterTier.marks(hunter) || quarry(entity) != null) {
            return false;
        }
        long until = mark(hunter, entity, via);
        marks.add(new Mark(entity, until));
        HunterTier.marked(hunter, entity, until);
        return true;
    }

    /**
     * Marks the mob for the hunter, unless Quarry makes it immune.
     *
     * @param hunter who is hunting
     * @param mob    what is marked
     * @return the game time the mark lapses, or 0 if none was laid
     */
    public static long mark(ServerPlayer hunter, LivingEntity mob) {
        // This entry skips tryMark's sworn, earning and slot checks; only Quarry immunity can stop
        // it. The mark is not added to MARKS.
        if (Quarry.enabled(hunter.level().getServer()) && Quarry.immune(mob)) {
            return 0L;
        }
        return mark(hunter, mob, "hit");
    }

    private static long mark(ServerPlayer hunter, LivingEntity mob, String via) {
        // For example, at game time 10000 the mark lapses at 10600.
        long until = mob.level().getGameTime() + MARK_TICKS;
        Quarry.begin(hunter, mob, until);
        Quarry.marked(hunter, mob, via);
        // Every real player in the level sees the mark's glow.
        if (mob.level() instanceof ServerLevel serverLevel) {
            // Only real players are sent the glow, and only those in the mob's level.
            List<ServerPlayer> crew = serverLevel.players().stream().filter(p -> !(p instanceof FakePlayer)).toList();
            Glow.send(crew, List.of(mob), MARK_COLOUR, MARK_TICKS);
        }
        return until;
    }

    /** The hunter who marked the mob, if anyone. */
    public static @Nullable UUID quarry(LivingEntity mob) {
        return Quarry.hunter(mob);
    }

    /** Whether hitting the target breaks the grower's vow: an animal that isn't an
     *  enemy, while the vow binds. */
    private static boolean gentle(ServerPlayer player, Entity target) {
        return target instanceof Animal && !(target instanceof Enemy) && bound(player, Oath.GROWER);
    }

    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Damage a bound grower would deal to an animal is cancelled.
        return !(source.getEntity() instanceof ServerPlayer player && gentle(player, entity));
    }

    /** The angler's vow forbids breaking precious ore. */
    private static boolean beforeBreak(Level world, Player who, BlockPos pos, BlockState state,
                                       @Nullable BlockEntity blockEntity) {
        if (who instanceof ServerPlayer player && Vows.preciousOre(state) && bound(player, Oath.ANGLER)) {
            vowRefuses(player, Oath.ANGLER);
            return false;
        }
        return true;
    }

    /** When a marked mob dies its mark is dropped; if someone else killed it, the hunter
     *  still earns slaying xp, and Quarry pays out when enabled and the killer is real. */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        UUID hunterId = quarry(entity);
        if (hunterId == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // A hunter left with no marks is removed from the map.
        MARKS.computeIfPresent(hunterId, (id, marks) -> {
            marks.removeIf(mark -> mark.mob() == entity);
            return marks.isEmpty() ? null : marks;
        });
        // Quarry is told of the death even when the hunter is offline.
        Quarry.died(entity);
        ServerPlayer hunter = level.getServer().getPlayerList().getPlayer(hunterId);
        if (hunter == null) {
            return;
        }
        // When no player hurt the mob last, credit falls back to KillCredit; with neither there is
        // no payout.
        Player killer = entity.getLastHurtByPlayer() != null ? entity.getLastHurtByPlayer() : KillCredit.killer(entity);
        if (killer == null || !Skills.earning(hunter)) {
            return;
        }
        boolean own = killer.getUUID().equals(hunterId);
        // The hunter is passed for the experience reward even when someone else killed the mob.
        int xp = SkillSources.killXp(entity, entity.getExperienceReward(level, hunter));
        // The hunter's own kill earns no extra slaying here; only a kill by someone else grants
        // the share and the capstone point.
        if (!own) {
            Skills.award(hunter, Skill.SLAYING, xp);
            Capstones.add(hunter, Skill.SLAYING, 1);
        }
        // A fake-player killer still earns the hunter the slaying share above, but Quarry does not
        // pay.
        if (Quarry.enabled(level.getServer()) && !(killer instanceof FakePlayer)) {
            Quarry.paid(hunter, entity, own, xp);
        }
    }

    /** Once a second: prunes lapsed marks and, from the second dawn on, nudges each
     *  real player without an oath once. */
    private static void tick(MinecraftServer server) {
        // This runs only every 20th server tick, and not at all while skills are off.
        if (server.getTickCount() % 20 != 0 || !active(server)) {
            return;
        }
        // A list emptied by pruning is removed along with its hunter's entry.
        MARKS.values().removeIf(marks -> {
            marks.removeIf(mark -> !mark.live());
            return marks.isEmpty();
        });
        // Nudging starts only once lastDawn reaches 2; before that, lapsed marks are still pruned.
        if (TeamState.get(server).lastDawn() < 2) {
            return;
        }
        // A player counts as nudged only once the hint was actually shown.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player instanceof FakePlayer) && !player.isSpectator()
                    && of(player) == null
                    && !OathState.get(server).nudged(player.getUUID())) {
                // Hints.on reports whether the hint was shown. A player who was not shown it stays
                // unnudged and is tried again the next second.
                if (Hints.on(player, "oath_ready")) {
                    OathState.get(server).nudge(player.getUUID());
                }
            }
        }
    }
}
