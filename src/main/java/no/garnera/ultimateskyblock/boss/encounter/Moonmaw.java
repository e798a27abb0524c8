/*
 * Lets a Moonmaw boss take the bite on void-fishing lines. qualifies checks a live definition with
 * bosses enabled, a real angler, a red moon after midnight, a line at DROP depth or deeper, the
 * threat holder, and that no Moonmaw is alive and this red moon's night is unused. bite adds a
 * chance roll and returns a boss-bite outcome under KEY. land checks qualifies again and hands the
 * catch to HauledBoss.land with a guardian as the fallback type. The callback it passes marks the
 * red moon's night in BossState under KEY, the value qualifies compares against, so each red moon
 * yields at most one Moonmaw.
 */
package no.garnera.ultimateskyblock.boss.encounter;

import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.fishing.DepthBand;
import no.garnera.ultimateskyblock.fishing.DepthBands;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The Moonmaw bites on deep void-fishing lines after midnight under a red moon. */
public final class Moonmaw {

	public static final String ID = "moonmaw";
	static final String KEY = "moonmaw";
	private static final int DAZE_AMPLIFIER = 4;

	private Moonmaw() {}

	/**
	 * Null when bosses are disabled or no live definition exists under ID.
	 */
	private static Bosses.@Nullable Def def() {
		return SkyblockConfig.get().bossesEnabled
		    ? Bosses.def(ID).filter(Bosses.Def::live).orElse(null) : null;
	}

	public static boolean qualifies(VoidFishing.Line line) {
		var server = line.level().getServer();
		var def = def();
		if (def == null || line.angler() instanceof FakePlayer || !SkyblockState.isSkyblock(server)) return false;
		if (!RedMoon.active(server)) return false;
		if (!BossRules.afterMidnight(server.overworld().getOverworldClockTime())) return false;
		// Compares enum order, so DROP and every band declared after it pass.
		if (DepthBands.of(line).ordinal() < DepthBand.DROP.ordinal()) return false;
		if (!BossRules.mayRise(Threat.holder(server).orElse(null), def.ownEvent())) return false;
		// RedMoon.night gives the current red moon's night; once land stores it, later lines fail
		// here until the next red moon.
		return BossState.get(server).night(KEY) != RedMoon.night(line.level()) && !alive();
	}

	private static boolean alive() {
		return BossRise.live().stream().anyMatch(mob ->
		    mob.isAlive() && !mob.isRemoved() && Bosses.of(mob).filter(KEY::equals).isPresent());
	}

	/** A boss bite when the line qualifies and the chance roll hits, or null. */
	public static VoidFishing.@Nullable Outcome bite(VoidFishing.Line line) {
		if (!qualifies(line)) return null;
		// For example, with a bite chance of 0.1, a draw of 0.05 bites and 0.5 does not.
		if (line.level().getRandom().nextDouble() >= SkyblockConfig.get().moonmawBiteChance) return null;
		return VoidFishing.Outcome.bossBite(KEY);
	}

	/** Hauls the Moonmaw in and marks this red moon's night as used. */
	public static List<ItemStack> land(VoidFishing.Line line, VoidFishing.Outcome outcome) {
		var def = def();
		// Conditions are checked again at landing, so a line that stopped qualifying between bite
		// and haul passes false.
		return HauledBoss.land(line, def, EntityTypes.GUARDIAN, 0, def != null && qualifies(line),
		    level -> BossState.get(level.getServer()).setNight(KEY, RedMoon.night(level)),
		    "boss.ultimateskyblock.moonmaw_landed");
	}
}
