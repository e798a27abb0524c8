/*
 * Sets up the mod's network layer at startup: register() declares each payload type with its codec
 * in the direction it travels, then attaches server receivers that mostly check a PayloadGuard key
 * before handing off to feature classes such as Notes, Echoes, Accessibility, Hints and Haunts. On
 * join, a SessionPayload built by session() goes to clients that can receive it. Inventory actions
 * pass through handle(), which turns away spectators and routes each action to InventoryActions or
 * toggleFavorite. register() has to run before players connect, because each type must be
 * registered before it is sent or received.
 */
package no.garnera.ultimateskyblock.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.eater.EaterPage;
import no.garnera.ultimateskyblock.hardcore.Haunt;
import no.garnera.ultimateskyblock.hardcore.HauntState;
import no.garnera.ultimateskyblock.hardcore.Haunts;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.inventory.InventoryActions;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.ui.Accessibility;
import no.garnera.ultimateskyblock.ui.BookTokens;
import no.garnera.ultimateskyblock.ui.BossNotes;
import no.garnera.ultimateskyblock.ui.BossOddsSync;
import no.garnera.ultimateskyblock.ui.CodexSync;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.NotTriedSync;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageActions;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Registers payload types and the server-side receivers for the
 * client-to-server payloads. Most receivers are rate-limited through
 * PayloadGuard.
 */
public final class Networking {
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private Networking() {
	}

	/**
	 * Builds the session payload for a player on this server.
	 */
	public static SessionPayload session(ServerPlayer player,
			MinecraftServer server) {
		// Computed once and used to gate the haunt opt-out and lore flags: on a non-skyblock
		// server both come out false even when loreEnabled is set, while the oath and crew flags
		// come straight from the config.
		boolean skyblock = SkyblockState.isSkyblock(server);
		return new SessionPayload(skyblock,
				SkyblockConfig.get().oathVowsEnabled,
				SkyblockConfig.get().crewMarksEnabled,
				skyblock && HauntState.get(server)
						.optedOut(player.getUUID()),
				skyblock && SkyblockConfig.get().loreEnabled);
	}

	public static void register() {
		// Serverbound types are those the client sends and clientbound types those the server
		// sends; each type is registered for the direction it travels, before any send of that
		// type.
		PayloadTypeRegistry.serverboundPlay().register(
				InventoryPayload.TYPE, InventoryPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				ContainerTitlePayload.TYPE,
				ContainerTitlePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				RunOverPayload.TYPE, RunOverPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				RestartPayload.TYPE, RestartPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SessionPayload.TYPE, SessionPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				TrackerPayload.TYPE, TrackerPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SkillsPayload.TYPE, SkillsPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				CrewPayload.TYPE, CrewPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SkillRulesPayload.TYPE, SkillRulesPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				BestiaryPayload.TYPE, BestiaryPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				PerkStatePayload.TYPE, PerkStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SkillFirstPayload.TYPE, SkillFirstPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				MomentPayload.TYPE, MomentPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(
				PerkKeyPayload.TYPE, PerkKeyPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				TellPayload.TYPE, TellPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				RedMoonPayload.TYPE, RedMoonPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				ToastPayload.TYPE, ToastPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SlayingStatePayload.TYPE, SlayingStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				GhostPayload.TYPE, GhostPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				GlowPayload.TYPE, GlowPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				PlinthInfoPayload.TYPE, PlinthInfoPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(
				HauntPayload.TYPE, HauntPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				BlockGlowPayload.TYPE, BlockGlowPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				MiningPayload.TYPE, MiningPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				TugPayload.TYPE, TugPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				LandPayload.TYPE, LandPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				SurgePayload.TYPE, SurgePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				JournalPayload.TYPE, JournalPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				DecksPayload.TYPE, DecksPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				BitingPayload.TYPE, BitingPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				LegendsPayload.TYPE, LegendsPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				DuelPayload.TYPE, DuelPayload.CODEC);
		PayloadGuard.register();
		BookTokens.register();
		// Fabric refuses a receiver for a payload type that has not been registered, so each
		// serverbound registration here comes before its registerGlobalReceiver call.
		PayloadTypeRegistry.serverboundPlay().register(
				NotesPayload.TYPE, NotesPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
				NotesPayload.TYPE, (payload, context) -> {
					// A notes payload that PayloadGuard refuses is ignored, with no reply to the
					// client.
					if (PayloadGuard.allow(context.player(), "notes", 5)) {
						Notes.handle(context.player(), payload);
					}
				});
		PayloadTypeRegistry.clientboundPlay().register(
				MasteryPayload.TYPE, MasteryPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				LookAtPayload.TYPE, LookAtPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				GhostPreviewPayload.TYPE, GhostPreviewPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(
				EchoPlayPayload.TYPE, EchoPlayPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
				EchoPlayPayload.TYPE, (payload, context) -> {
					if (PayloadGuard.allow(context.player(),
							"echo_play", 10)) {
						Echoes.listen(context.player(), payload.id());
					}
				});
		PayloadTypeRegistry.serverboundPlay().register(
				EchoSettingPayload.TYPE, EchoSettingPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
				EchoSettingPayload.TYPE, (payload, context) -> {
					if (PayloadGuard.allow(context.player(),
							"echo_setting", 5)) {
						// The two calls run in this order for each accepted settings payload; a
						// refused payload triggers neither.
						Echoes.setAutoPlay(context.player(),
								payload.autoPlay());
						Echoes.clientStartsOpens(context.player());
					}
				});
		PayloadTypeRegistry.serverboundPlay().register(
				AccessibilityPayload.TYPE, AccessibilityPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
				AccessibilityPayload.TYPE, (payload, context) -> {
					if (PayloadGuard.allow(context.player(),
							"accessibility", 2)) {
						Accessibility.set(context.player(), payload);
					} else {
						// Over the rate limit: hand the settings to
						// Accessibility to apply later.
						Accessibility.later(context.player(), payload);
					}
				});
		Accessibility.register();
		PayloadTypeRegistry.serverboundPlay().register(
				OptionsPayload.TYPE, OptionsPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
				OptionsPayload.TYPE, (payload, context) -> {
					// The two "opened" actions have their own rate-limit
					// buckets, separate from the other options.
					if (payload.action() ==
							OptionsPayload.Action.NOT_TRIED_OPENED) {
						if (PayloadGuard.allow(context.player(),
								"not_tried", 5)) {
							NotTriedSync.send(context.player());
						}
						// Returning here keeps this action out of the options key check and out of
						// the switch below.
						return;
					}
					if (payload.action() ==
							OptionsPayload.Action.BOSS_ENTRY_OPENED) {
						if (PayloadGuard.allow(context.player(),
								"boss_entry", 5)) {
							BossOddsSync.opened(context.player(),
									payload.arg());
						}
						return;
					}
					// Every remaining action shares the options key.
					if (!PayloadGuard.allow(context.player(),
							"options", 5)) {
						return;
					}
					// The default branch ignores any other action; NOT_TRIED_OPENED and
					// BOSS_ENTRY_OPENED never reach it because of the returns above.
					switch (payload.action()) {
						case RESET_HINTS -> {
							Hints.reset(context.player());
							// Confirms the reset to the player with a translated overlay line
							// whose key is joined from the string pieces below.
							Overlay.send(context.player(),
									Component.translatable(
											"screen.ultimateskyblock"
													+ ".options"
													+ ".hints_reset_done"));
						}
						// HAUNTS_ON passes false to optOut and HAUNTS_OFF passes true, so the
						// boolean is the inverse of the action's name.
						case HAUNTS_ON -> Haunts.optOut(
								context.player(), false);
						case HAUNTS_OFF -> Haunts.optOut(
								context.player(), true);
						// Opening the knowledge screen both records a hint deed and pushes the
						// boss odds through BossOddsSync.send, unlike BOSS_ENTRY_OPENED, which
						// calls BossOddsSync.opened under its own key.
						case KNOWLEDGE_OPENED -> {
							Hints.deed(context.player(),
									"knowledge_opened");
							BossOddsSync.send(context.player());
						}
						case GUIDE_READ -> Hints.deed(context.player(),
								"guide_read");
						case EATER_PAGE_READ -> EaterPage.opened(
								context.player());
						default -> {
						}
					}
				});
		PayloadTypeRegistry.clientboundPlay().register(
				EchoBedPayload.TYPE, EchoBedPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				AmbiencePayload.TYPE, AmbiencePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				MusicMomentPayload.TYPE, MusicMomentPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				CodexPayload.TYPE, CodexPayload.CODEC);
		CodexSync.register();
		PayloadTypeRegistry.clientboundPlay().register(
				PagePayload.TYPE, PagePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				PageClosePayload.TYPE, PageClosePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				WaitingPayload.TYPE, WaitingPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				UiSoundPayload.TYPE, UiSoundPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(
				PageActionPayload.TYPE, PageActionPayload.CODEC);
		// PageClosePayload is registered in both directions with the same codec, so it can travel
		// either way.
		PayloadTypeRegistry.serverboundPlay().register(
				PageClosePayload.TYPE, PageClosePayload.CODEC);
		PageActions.register();
		PayloadTypeRegistry.clientboundPlay().register(
				EaterCuePayload.TYPE, EaterCuePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				EaterPagePayload.TYPE, EaterPagePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				NotTriedPayload.TYPE, NotTriedPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(
				BossOddsPayload.TYPE, BossOddsPayload.CODEC);
		BossOddsSync.register();
		BossNotes.register();

		// handler.player is captured here and used later on the server thread, so session() is
		// built when the task runs rather than at the moment of the join event.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// Push the session state on the server thread, if the client
			// can receive it.
			server.execute(() -> {
				if (ServerPlayNetworking.canSend(handler.player,
						SessionPayload.TYPE)) {
					ServerPlayNetworking.send(handler.player,
							session(handler.player, server));
				}
			});
		});

		// This receiver and the Haunt receiver below call no PayloadGuard check, so every
		// InventoryPayload goes straight to handle().
		ServerPlayNetworking.registerGlobalReceiver(
				InventoryPayload.TYPE, (payload, context) ->
						handle(context.player(), payload));
		ServerPlayNetworking.registerGlobalReceiver(
				HauntPayload.TYPE, (payload, context) -> {
					// When Haunt.byId gives null for the payload's id, the payload has no effect.
					Haunt haunt = Haunt.byId(payload.haunt());
					if (haunt != null) {
						Haunts.use(context.player(), haunt);
					}
				});
	}

	/**
	 * Dispatches one inventory action for its sender, turning away spectators before any action
	 * runs; an action with no case falls to an empty default. FAVORITE and FIND_NEARBY use the
	 * payload's arg and RENAME its text, while the five chest actions map one to one onto
	 * InventoryActions.ChestAction values.
	 */
	private static void handle(ServerPlayer player, InventoryPayload payload) {
		if (player.isSpectator()) {
			return;
		}
		switch (payload.action()) {
			case SORT_INVENTORY
				->
				InventoryActions.sortPlayer(player);
			case QUICK_STACK_NEARBY
				->
				InventoryActions.quickStackNearby(player);
			case FAVORITE
				->
				toggleFavorite(player, payload.arg());
			case LOOT_ALL
				->
				InventoryActions.chestAction(player,
						InventoryActions.ChestAction.LOOT_ALL);
			case DEPOSIT_ALL
				->
				InventoryActions.chestAction(player,
						InventoryActions.ChestAction.DEPOSIT_ALL);
			case QUICK_STACK
				->
				InventoryActions.chestAction(player,
						InventoryActions.ChestAction.QUICK_STACK);
			case RESTOCK
				->
				InventoryActions.chestAction(player,
						InventoryActions.ChestAction.RESTOCK);
			case SORT_CHEST
				->
				InventoryActions.chestAction(player,
						InventoryActions.ChestAction.SORT);
			case RENAME
				->
				InventoryActions.rename(player, payload.text());
			case FIND_NEARBY
				->
				InventoryActions.findNearby(player, payload.arg());
			default -> {
			}
		}
	}

	/**
	 * Toggles the favorite mark on a slot of the player's open menu. Only
	 * in-range slots that belong to the player's own inventory and hold an
	 * item are touched.
	 */
	private static void toggleFavorite(ServerPlayer player, int menuSlot) {
		// Guards getSlot against an out-of-range index from the client: with a 46-slot menu, both
		// 46 and -1 are rejected.
		if (menuSlot < 0 || menuSlot >= player.containerMenu.slots.size()) {
			return;
		}
		Slot slot = player.containerMenu.getSlot(menuSlot);
		// The identity check against the player's Inventory leaves out container slots, so in an
		// open chest only the player's own rows can be toggled; empty slots are skipped too.
		if (slot.container != player.getInventory() || !slot.hasItem()) {
			return;
		}
		Favorites.toggle(slot.getItem());
		// setChanged notifies the slot's container, and broadcastChanges then sends the menu's
		// changed stacks to the client, so the new mark shows without reopening the menu.
		slot.setChanged();
		player.containerMenu.broadcastChanges();
	}
}
