/*
 * Counts repeated block uses on a vessel by a crouching player with an empty main hand, using a
 * hold meter in Turn's shared HOLDS map keyed by player and timed in server ticks. Each use counts
 * only when the config, the world, the vessel and the full refusal check all pass, so the page
 * appears only when a proposal would pass at that moment. Once the hold is complete it records the
 * vessel with Turn.remember and opens a page whose begin button runs /skyblock turn propose. It
 * also discards wardens that load within 48 blocks of an islet.
 */
package no.garnera.ultimateskyblock.turn;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The ritual: crouch with an empty main hand and keep using a vessel for
 * {@link no.garnera.ultimateskyblock.SkyblockConfig#turnHoldTicks} ticks to open the turn page. Also keeps
 * wardens away from the islets. */
final class TurnRitual {
	private TurnRitual() {
	}

	static void register() {
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!(player instanceof ServerPlayer sp) || !(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
				return InteractionResult.PASS;
			}
			// Returning PASS leaves the block's normal use untouched for players who are standing
			// or holding something.
			if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
				return InteractionResult.PASS;
			}
			BlockPos pos = hit.getBlockPos();
			MinecraftServer server = serverLevel.getServer();
			if (!SkyblockConfig.get().turnEnabled
				|| !SkyblockState.isSkyblock(server)
				|| !Turn.isVessel(serverLevel, pos)
				|| Turn.refusal(server, pos) != TurnRules.Refusal.NONE) {
				return InteractionResult.PASS;
			}
			// Uses the server tick count rather than game time, so hold timing is separate from
			// vote and ring timing.
			long now = server.getTickCount();
			HoldMeter meter = Turn.holds().compute(sp.getUUID(),
				(id, old) -> old == null ? HoldMeter.start(now).next(now) : old.next(now));
			int need = SkyblockConfig.get().turnHoldTicks;
			// The meter is removed when the hold completes, so the next hold starts from zero.
			if (meter.done(need)) {
				Turn.holds().remove(sp.getUUID());
				Turn.remember(sp, pos);
				page(sp);
			} else {
				net.minecraft.network.chat.Component bar = net.minecraft.network.chat.Component.translatable(
					"turn.ultimateskyblock.holding", meter.held() * 100 / need);
				no.garnera.ultimateskyblock.ui.Overlay.send(sp, bar);
			}
			// Consuming the use keeps the vessel's own interaction from running while the player
			// holds it.
			return InteractionResult.SUCCESS_SERVER;
		});

		// Wardens that load within 48 blocks of an islet are removed.
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			// Only the config switch is checked here; nearIslet itself returns false outside
			// Skyblock or before the turn has begun.
			if (!SkyblockConfig.get().turnEnabled || entity.getType() != net.minecraft.world.entity.EntityTypes.WARDEN) {
				return;
			}
			if (Turn.nearIslet(level, entity.blockPosition(), 48)) {
				entity.discard();
			}
		});
	}

	private static void page(ServerPlayer player) {
		PageButton begin = no.garnera.ultimateskyblock.progress.Pages.half(
			net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.begin_button"),
			null,
			"skyblock turn propose");
		PageButton later = no.garnera.ultimateskyblock.progress.Pages.half(
			net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.not_now_button"),
			null,
			null);
		no.garnera.ultimateskyblock.progress.Pages.confirm(
			player,
			"crew_decision",
			net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.page_title"),
			List.of(new no.garnera.ultimateskyblock.ui.page.PageBlock.Text(
				net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.page_body"), 300)),
			begin,
			later);
	}
}
