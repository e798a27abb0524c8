package no.garnera.ultimateskyblock.progress;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Dawn;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.hardcore.Hearts;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Introduction;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.ui.PostObjects;

/**
 * The effects a reward box can carry, and the checks for whether each one
 * is offered.
 */
public final class RewardEffects {

	/** Team counter of banked mend health, paid out after a heart loss. */
	public static final String MEND_BANK = "ultimateskyblock:mend_bank";
	/** Team counter of held wake writs. */
	public static final String WAKE_WRITS = "ultimateskyblock:wake_writs";

	private RewardEffects() {
	}

	/**
	 * Applies an effect once per {@code receipt}: re-opening the same box
	 * yields nothing. Saves the data storage either way.
	 */
	public static void applyOnce(ServerPlayer player, String effect, int tier, String receipt) {
		MinecraftServer server = player.level().getServer();
		// The receipt key lives in a different store per effect: trader receipts for letter and
		// punch, the player's own skill receipts for tomes, team receipts for the rest. So a tome
		// box is once per player, the others once per world.
		boolean firstTime = switch (effect) {
			case "letter", "punch" -> TraderState.get(server).firstTrade("reward/" + receipt);
			case "tome", "tome_lag" -> SkillState.get(server).addFirst(player.getUUID(), "reward/" + receipt);
			default -> TeamState.get(server).addDistinct("reward_effect_receipts", receipt);
		};
		if (firstTime) {
			apply(player, effect, tier);
		}
		// Both storages are saved even when nothing was applied, so the receipt and any state
		// written by apply reach disk before the caller goes on.
		server.getDataStorage().saveAndJoin();
		server.overworld().getDataStorage().saveAndJoin();
	}

	/**
	 * True when the effect can do anything in this world. Mend and writ need
	 * ghosts active and Dawn not binding; the other known effects are always
	 * in play, unknown ones never (see {@link #usable} for further gating).
	 */
	public static boolean available(net.minecraft.server.MinecraftServer server, String effect) {
		return switch (effect) {
			// Mend and writ only matter when hearts can be lost and a wake can be held; with Dawn
			// binding neither is offered.
			case "mend", "writ" -> Ghosts.active(server) && !Dawn.binds(server);
			case "letter", "tome", "tome_lag", "punch", "wanted", "summons", "introduction" -> true;
			default -> false;
		};
	}

	/** The world facts a reward tag can ask about, read from existing state. */
	public record Facts(
			boolean hardcore,
			int crewSize,
			boolean keptWake,
			boolean visitorJoined,
			boolean repBelowCap) {

		public static Facts of(MinecraftServer server) {
			TraderState trader = TraderState.get(server);
			// The config is read here for its effect only; its value is not used.
			SkyblockConfig.get();
			boolean visitor = trader.unlocked(Persona.NESS)
					|| trader.unlocked(Persona.MIRA)
					|| trader.unlocked(Persona.PELL);
			return new Facts(
					Ghosts.active(server),
					TeamState.get(server).members().size(),
					Dawn.keptWakeOn(),
					visitor,
					trader.traded() && trader.reputationTier(server) < Trader.bookCap(server));
		}
	}

	/** Whether every tag in {@code needs} ("crew2", "crew2_or_kept_wake", ...) holds; unknown tags hold. */
	public static boolean usable(List<String> needs, Facts facts) {
		for (String need : needs) {
			boolean ok = switch (need) {
				case "hardcore" -> facts.hardcore();
				// A crew of one fails this tag; a kept wake can stand in for a second member in
				// the next tag.
				case "crew2" -> facts.crewSize() >= 2;
				case "crew2_or_kept_wake" -> facts.crewSize() >= 2 || facts.keptWake();
				case "visitor" -> facts.visitorJoined();
				case "rep_below_cap" -> facts.repBelowCap();
				// Unknown tags pass, so a misspelt tag never hides an effect.
				default -> true;
			};
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the effect is offered at all: it must be available, and with
	 * solo play enabled its tags must also hold.
	 */
	public static boolean usable(net.minecraft.server.MinecraftServer server, String effect, List<String> needs) {
		if (!available(server, effect)) {
			return false;
		}
		// Without solo play the tags are not checked at all, only availability.
		return !no.garnera.ultimateskyblock.SkyblockConfig.get().soloEnabled
				|| usable(needs, Facts.of(server));
	}

	public static void apply(ServerPlayer player, String effect) {
		// Tier 3 is the default when no tier is known; only tomes use it.
		apply(player, effect, 3);
	}

	public static void apply(ServerPlayer player, String effect, int tier) {
		MinecraftServer server = player.level().getServer();
		SkyblockConfig config = SkyblockConfig.get();
		TeamState team = TeamState.get(server);
		Component line = switch (effect) {
			case "mend" -> {
				// Target: the member with the most hearts lost, the finder
				// winning ties; nobody is targeted at zero.
				UUID target = null;
				int most = 0;
				for (String member : team.members()) {
					int lost = team.heartsLost(UUID.fromString(member));
					// A tie goes to the finder only when they are the member reached; a lower
					// member earlier in the list keeps it otherwise. With zero lost everywhere
					// nobody is picked.
					if ((lost > most || (lost == most && lost > 0 && member.equals(player.getUUID().toString())))) {
						most = lost;
						target = UUID.fromString(member);
					}
				}
				if (target == null || most <= 0) {
					// Nobody has hearts to get back: the health waits in the bank.
					team.add(MEND_BANK, config.rewardMendHealth);
					yield Component.translatable("message.ultimateskyblock.effect_mend_banked");
				}
				Hearts.restore(server, target, config.rewardMendHealth);
				yield Component.translatable("message.ultimateskyblock.effect_mend",
						Ghosts.name(server, target));
			}
			case "letter" -> {
				Reputation.earn(server, config.rewardLetterReputation, Reputation.Source.LETTER, player);
				yield Component.translatable("message.ultimateskyblock.effect_letter",
						config.rewardLetterReputation);
			}
			case "writ" -> {
				team.add(WAKE_WRITS, 1L);
				yield Component.translatable("message.ultimateskyblock.effect_writ",
						team.counter(WAKE_WRITS));
			}
			case "tome", "tome_lag" -> {
				// A tome-lag box goes to the lagging reader when they are
				// online; otherwise the finder reads it.
				UUID laggard = effect.equals("tome_lag")
						? Readings.laggard(server, config.bookReadSkillLag) : null;
				ServerPlayer reader = laggard != null
						&& server.getPlayerList().getPlayer(laggard) != null
						? server.getPlayerList().getPlayer(laggard) : player;
				Skill skill = tomeSkill(reader);
				long granted = no.garnera.ultimateskyblock.skill.Skills.gift(
						reader, skill, config.rewardTomeXpPerTier * Math.max(1, tier));
				yield Component.translatable("message.ultimateskyblock.effect_tome",
						reader.getDisplayName(), granted, skill.displayName());
			}
			case "punch" -> {
				no.garnera.ultimateskyblock.trader.Visitors.addStamps(server, config.rewardPunchStamps);
				int stamps = no.garnera.ultimateskyblock.trader.TraderState.get(server)
						.sinks().stamps();
				yield Component.translatable("message.ultimateskyblock.effect_punch",
						config.rewardPunchStamps, stamps, config.punchCardSize);
			}
			case "wanted" -> {
				no.garnera.ultimateskyblock.trader.Visitors.giveWantedNote(player);
				yield Component.translatable("message.ultimateskyblock.effect_wanted", player.getDisplayName());
			}
			case "summons" -> {
				team.add(Visitors.SUMMONS, 1L);
				PostObjects.refresh(server);
				Component summoned = Component.translatable("message.ultimateskyblock.effect_summons");
				Visitors.summonsPage(player);
				yield summoned;
			}
			case "introduction" -> {
				yield Introduction.apply(server, player);
			}
			// Unknown effects do nothing and broadcast nothing.
			default -> null;
		};
		if (line == null) {
			return;
		}
		server.getPlayerList().broadcastSystemMessage(
				line.copy().withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
	}

	/**
	 * The skill a tome goes to: the oath's favoured skill, else the player's
	 * highest-xp skill that is still below its cap (Mining if none).
	 */
	static Skill tomeSkill(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		no.garnera.ultimateskyblock.oath.Oath oath = no.garnera.ultimateskyblock.oath.Oaths.of(player);
		// An oath overrides the xp rule even if its favoured skill is already capped.
		if (oath != null) {
			return oath.favoured();
		}
		Skill best = Skill.MINING;
		// Starting below any real xp lets a skill with 0 xp still win.
		long bestXp = -1;
		for (Skill skill : Skill.values()) {
			long xp = no.garnera.ultimateskyblock.skill.Skills.xp(server, player.getUUID(), skill);
			if (xp > bestXp && no.garnera.ultimateskyblock.skill.Skills.level(server, player.getUUID(), skill)
					< no.garnera.ultimateskyblock.skill.Skills.cap(server, player.getUUID(), skill)) {
				best = skill;
				bestXp = xp;
			}
		}
		// Mining is returned only when every skill is capped.
		return best;
	}

	/** After any heart loss: pay the banked mend health to the loser, up to what they lost. */
	public static void afterHeartsLost(MinecraftServer server, UUID player) {
		TeamState team = TeamState.get(server);
		long bank = team.counter(MEND_BANK);
		int lost = team.heartsLost(player);
		if (bank > 0 && lost > 0) {
			// Pay is the smaller of bank and loss: bank 6 and lost 4 pays 4 and leaves 2.
			int pay = (int) Math.min(bank, lost);
			team.add(MEND_BANK, -pay);
			Hearts.restore(server, player, pay);
		}
	}

	/** Writs held by the team. */
	public static long writs(MinecraftServer server) {
		return TeamState.get(server).counter(WAKE_WRITS);
	}

	/** Spends one writ, if any are held. */
	public static void useWrit(MinecraftServer server) {
		// Spending with no writs is a no-op; the count never goes below zero.
		if (writs(server) > 0) {
			TeamState.get(server).add(WAKE_WRITS, -1L);
		}
	}
}
