/*
 * Scans, on each server tick when regard is enabled, for items dropped by players within reach of
 * each present visitor or resident, and hands each one to take. take judges the item against the
 * persona's loved and liked tags and Mira's ware grading. RegardRules then picks the outcome from
 * the gift count so far and whether the persona's regard is sealed. An accepted gift consumes one
 * item, bumps the resident's or visit's gift count, adds regard and emits messages, cues and
 * telemetry.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.ui.Overlay;

/** The regard mechanic's delivery side: an item a player drops near a
 *  present visitor or resident is taken as a gift. Matching is a
 *  resource tag (loved/liked), so a data pack can add matches without
 *  code. Gifts past the cap are refused, with the refusal spoken once
 *  per dropped item. */
public final class Gifts {

    // How far from the visitor a dropped item counts as a gift.
    private static final double REACH = 3.0;

    /**
     * Entity tag set on a refused drop. addTag returns true only when the tag is newly added,
     * which keeps the refusal message to one per drop entity.
     */
    private static final String TOLD = "ultimateskyblock_gift_told";

    private Gifts() {}

    /**
     * Builds the item tag ultimateskyblock:<kind>/<persona id>; kind is "loved" or "liked" in
     * take.
     */
    static TagKey<Item> tag(String kind, Persona persona) {
        return TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("ultimateskyblock", kind + "/" + persona.id()));
    }

    /** Pick up eligible gift drops near every present. */
    public static void tick(MinecraftServer server) {
        if (!SkyblockConfig.get().regardEnabled) return;
        for (Present present : Present.all(server)) {
            WanderingTrader away = present.entity();
            // The search box is the trader's block cell grown by REACH on every side. Only drops
            // whose owner resolves to a ServerPlayer qualify.
            List<ItemEntity> drops = away.level().getEntitiesOfClass(ItemEntity.class,
                    new AABB(away.blockPosition()).inflate(REACH),
                    drop -> drop.getOwner() instanceof ServerPlayer);
            // Each call consumes at most one item, so a dropped stack is taken one item per tick
            // until the cap refuses it.
            for (ItemEntity drop : drops) take(server, present, drop);
        }
    }

    private static void take(MinecraftServer server, Present present, ItemEntity drop) {
        SkyblockConfig cfg = SkyblockConfig.get();
        WanderingTrader away = present.entity();
        Persona persona = present.persona();
        ItemStack stack = drop.getItem();
        // Mira also judges wares; a fine ware counts as loved.
        WareRules.Ware ware = persona == Persona.MIRA
                ? BossLookup.ware(stack) : WareRules.Ware.NONE;
        // Loved and liked are tested independently, and RegardRules decides between them.
        boolean loved = stack.is(tag("loved", persona)) || ware == WareRules.Ware.FINE;
        boolean liked = stack.is(tag("liked", persona));
        // Other Mira wares still earn some regard.
        int spare = (!loved && !liked) ? WareRules.miraRegard(ware,
                cfg.regardLoved, cfg.miraPlainRegard, cfg.miraMaterialRegard) : 0;
        // Residents keep their own gift count; a passing visitor's count lives in the visit
        // record.
        int given = present.resident() ? Residents.gifts(away)
                : VisitorsState.peek(server).data().visit().gifts();
        // Sealed means the persona is at or past the last regard threshold and has seen all its
        // scenes.
        boolean sealed = Regard.rank(server, persona) >= cfg.regardThresholds.length
                && Scenes.allSeen(server, persona);
        RegardRules.Outcome outcome = RegardRules.gift(loved, liked, spare > 0,
                given, cfg.regardGiftsPerVisit, sealed);
        ServerPlayer giver = (ServerPlayer) drop.getOwner();
        switch (outcome) {
            case LOVED, LIKED, SPARE -> {
                // Only one item is consumed, and any rest of the stack stays on the ground as the
                // same drop.
                if (stack.getCount() <= 1) drop.discard();
                else drop.setItem(stack.copyWithCount(stack.getCount() - 1));
                if (present.resident()) Residents.gave(away);
                else VisitorsState.get(server).update(data ->
                        data.withVisit(data.visit().withGifts(given + 1)));
                // Loved uses the loved setting, spare the ware value computed earlier, and liked
                // the liked setting.
                int pts = switch (outcome) {
                    case LOVED -> cfg.regardLoved;
                    case SPARE -> spare;
                    default -> cfg.regardLiked;
                };
                Regard.add(server, persona, pts, giver);
                Overlay.sendQueued(giver,
                        Component.translatable(outcome == RegardRules.Outcome.SPARE ? "ware.ultimateskyblock.mira.spare"
                                : "regard.ultimateskyblock.gift."
                                        + (outcome == RegardRules.Outcome.LOVED ? "loved" : "liked"),
                                Visitors.name(persona)
                        ).withStyle(ChatFormatting.YELLOW));
                // A loved gift gets the notable cue and a thanks sound;
                // any other gift a minor cue.
                if (outcome == RegardRules.Outcome.LOVED) {
                    Cues.emit((ServerLevel) away.level(),
                            away.blockPosition(), "NOTABLE", "visitor.love");
                    VisitorSounds.cue((ServerLevel) away.level(),
                            away.blockPosition(), persona, "thanks");
                } else {
                    Cues.emit((ServerLevel) away.level(),
                            away.blockPosition(), "MINOR", "visitor.like");
                }
                Timeline.note(server, "regard_gift",
                        persona.id() + ":" + Timeline.id(stack.getItem())
                                + ":" + (outcome == RegardRules.Outcome.LOVED ? "love"
                                        : outcome == RegardRules.Outcome.SPARE ? "spare" : "like"), giver);
                VisTelemetry.gift(server, persona.id(), giver);
            }
            case ENOUGH, NO_MORE -> {
                // The refusal key is "no_more" for NO_MORE and "enough" for ENOUGH. The drop is
                // left on the ground either way.
                if (drop.addTag(TOLD)) Overlay.sendQueued(
                        giver,
                        Component.translatable("regard.ultimateskyblock.gift."
                                        + (outcome == RegardRules.Outcome.NO_MORE ? "no_more" : "enough"),
                                Visitors.name(persona))
                                .withStyle(ChatFormatting.GRAY));
            }
            // Any other outcome leaves the drop untouched and sends nothing.
            default -> { }
        }
    }
}
