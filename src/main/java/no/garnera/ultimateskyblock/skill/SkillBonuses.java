package no.garnera.ultimateskyblock.skill;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.loot.SkillChanceCondition;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;

/**
 * The skill-based bonus chances behind the {@link SkillChanceCondition} loot conditions,
 * answered against the current harvest or kill.
 */
public final class SkillBonuses {
	private static final DustParticleOptions SPOILS = new DustParticleOptions(0xD84A6A, 1.0f);

	private SkillBonuses() {}

	/**
	 * The bonus chance for the current harvest or kill, as a fraction (0-1).
	 */
	public static double chance(final LootContext context, final Skill skill, final SkillChanceCondition.Bonus bonus) {
		final SkyblockConfig cfg = SkyblockConfig.get();
		return switch (bonus) {
			case DOUBLE -> {
				final Harvest h = Harvest.current();
				final BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
				// The block-state check keeps the bonus to the harvested block's own drops; level
				// 5 at 2 per level gives 0.10.
				yield h != null && h.counts() && state != null && state.is(h.state().getBlock())
						? Skills.level(h.player(), skill) * cfg.skillDoubleDropPerLevel / 100.0 : 0.0;
			}
			case APPLE, SAPLING -> {
				// Only natural (non-persistent) leaves get the apple and sapling bonus.
				final Harvest h = Harvest.current();
				final BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
				final boolean natural = state != null && state.hasProperty(LeavesBlock.PERSISTENT)
						&& !state.getValue(LeavesBlock.PERSISTENT);
				// Uses present() rather than counts(), so leaves give the bonus even when the
				// harvest earns no xp.
				if (h == null || !natural || !h.present() || !state.is(h.state().getBlock())) {
					yield 0.0;
				}
				final double perLevel = bonus == SkillChanceCondition.Bonus.APPLE
						? cfg.skillApplePerLevel : cfg.skillSaplingPerLevel;
				yield Skills.level(h.player(), skill) * perLevel / 100.0;
			}
			case GRUB -> {
				final Harvest h = Harvest.current();
				final BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
				yield h != null && h.counts() && state != null && state.is(h.state().getBlock())
						? Math.min(1.0, (cfg.grubChance + Skills.level(h.player(), skill) * cfg.grubPerLevel) / 100.0)
						: 0.0;
			}
			case RARE -> {
				final Kill k = Kill.current();
				yield k != null && k.counts() ? Bestiary.rareChance(k.hunter(), k.victim()) : 0.0;
			}
			case SPOILS -> {
				// Non-boss monster kills only: a harvested victim always yields; otherwise the
				// skill level and the bestiary rank raise the chance, up to the configured cap.
				final Kill k = Kill.current();
				// The THIS_ENTITY comparison stops other entities' loot tables from picking up
				// this kill's spoils.
				yield k == null || !k.counts() || !SlayingPerks.monster(k.victim()) || SlayingPerks.boss(k.victim())
						|| context.getOptional(LootContextParams.THIS_ENTITY) != k.victim() ? 0.0
						: k.victim().entityTags().contains("ultimateskyblock.harvested") ? 1.0
						: Math.min(cfg.commonResourceBonusCap,
								Skills.level(k.hunter(), skill) * cfg.spoilsPerLevel
										+ Bestiary.rank(k.hunter().level().getServer(), k.hunter().getUUID(),
												BestiaryData.kind(k.victim())) * 2.0) / 100.0;
			}
		};
	}

	/**
	 * The spoils feedback: a few dust motes and the pickup sound at the victim.
	 */
	public static void spoilsPop() {
		// Does nothing outside a kill or off the server side.
		final Kill k = Kill.current();
		if (k != null && k.victim().level() instanceof ServerLevel level) {
			final var v = k.victim();
			level.sendParticles(SPOILS, v.getX(), v.getY(0.5), v.getZ(), 10, 0.3, 0.3, 0.3, 0.0);
			level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
					0.4f, 0.6f);
		}
	}
}
