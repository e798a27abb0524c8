package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Capstone;
import no.garnera.ultimateskyblock.skill.Capstones;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Doubling;
import no.garnera.ultimateskyblock.skill.Duo;
import no.garnera.ultimateskyblock.skill.Duos;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.SmeltingTouch;
import no.garnera.ultimateskyblock.skill.perks.farming.Hearty;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Wires the fishing perks: their rod verbs, and the hooks the fishing step
 * calls for wait factors, bait use, extra catches and deeds.
 */
public final class AnglingPerks {
	/**
	 * What the perks remember about one cast: whether it is a let-it-run
	 * rebite, its wait factor, which mash baits were working when it was
	 * thrown, and what a cut turned the rebite into.
	 */
	private static final class Cast {
		boolean rebite;
		double waitFactor = 1.0;
		boolean seatedMash;
		boolean bagMash;
		AnglingRules.Rebite cut = AnglingRules.Rebite.SPECIES;
	}

	/**
	 * Keyed weakly by hook, so a cast's state goes once its hook is no longer referenced; entries
	 * are also dropped wholesale when the server stops.
	 */
	private static final Map<FishingHook, Cast> CASTS = new WeakHashMap<>();

	private AnglingPerks() {
	}

	public static void register() {
		TackleBox.register();
		Chum.register();
		Squalls.register();
		MoonCalls.register();
		Earthcaller.register();
		VoidPonds.registerPonds();
		TideCaller.register();
		TideBell.register();
		AnglerOath.register();

		// chum: throw the offhand junk at the hanging line
		PerkKey.verb(
				(player, held) -> held.getItem() instanceof FishingRodItem && Perk.CHUM.has(player)
						&& Chum.chum(player, player.getOffhandItem()),
				AnglingPerks::chum);

		// angler's oath: call the moon with the offhand
		PerkKey.verb(
				(player, held) -> held.getItem() instanceof FishingRodItem
						&& AnglerOath.moonCalls(player, player.getOffhandItem()),
				AnglerOath::moonCall);

		// squall line: spend an offhand fish to open a squall at the line
		PerkKey.verb(
				(player, held) -> held.getItem() instanceof FishingRodItem && Perk.SQUALL_LINE.has(player)
						&& squallFish(player.getOffhandItem()),
				AnglingPerks::squall);

		// tide caller capstone
		Capstones.effect(Capstone.TIDE_CALLER, TideCaller::call);

		// buoy: a freshly cast hook is set onto the aimed buoy
		ServerEntityEvents.ENTITY_LOAD.register(AnglingPerks::loaded);

		UseItemCallback.EVENT.register(VoidPonds::stock);

		// per-cast and buoy state does not outlive the server
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			CASTS.clear();
			Buoys.forget();
		});

		LookAt.register(new BuoyLook());
	}

	/** The state of a hook's cast, created on first use. */
	private static Cast cast(FishingHook hook) {
		// Every query method goes through here, so merely asking about a hook creates its state
		// with defaults: no rebite, factor 1.0, no mash, SPECIES cut.
		return CASTS.computeIfAbsent(hook, h -> new Cast());
	}

	/** The player's line if it hangs in the void in the player's own level, else null. */
	static @Nullable FishingHook hanging(ServerPlayer player) {
		FishingHook hook = player.fishing;
		return hook instanceof VoidBobber line && line.ultimateskyblock$inVoid()
				&& hook.level() == player.level() ? hook : null;
	}

	/** Whether the player has chosen the perk and honed it. */
	public static boolean honed(MinecraftServer server, java.util.UUID player, Perk perk) {
		return PerkChoices.has(server, player, perk)
				&& SkillState.get(server).of(player).honed().contains(perk.id());
	}

	/** Whether the seed-chum duo is lit for this player's chum. */
	static boolean seedChum(ServerPlayer player) {
		return Duos.lit(player, Duo.SEED_CHUM, Perk.CHUM);
	}

	/** Sets a buoy angler's new hook onto the buoy he aims at, or tells him why it cannot be. */
	private static void loaded(net.minecraft.world.entity.Entity entity, ServerLevel level) {
		// Only a brand-new hook (tick count zero) is moved, so a hook reloaded from a saved chunk
		// or crossing back in is not re-set onto a buoy.
		if (!(entity instanceof FishingHook hook) || hook.tickCount > 0
				|| !(hook.getPlayerOwner() instanceof ServerPlayer angler)
				|| !Skills.active(level.getServer()) || !Perk.BUOY.has(angler)) {
			return;
		}
		Buoys.Aim aim = Buoys.aim(level, angler);
		// A hang point wins over a problem; when the aim has neither, the cast proceeds silently
		// where it was thrown.
		if (aim.hang() != null) {
			Buoys.land(hook, aim.hang());
			level.sendParticles(ParticleTypes.SPLASH, aim.hang().getX() + 0.5,
					aim.hang().getY() + 0.6, aim.hang().getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.05);
		} else if (aim.problem() != null) {
			Overlay.send(angler, Component.translatable(aim.problem()).withStyle(ChatFormatting.GRAY));
		}
	}

	// --- wait and clean times ---------------------------------------------

	/**
	 * Starts a cast: notes which mash baits are working and returns its wait
	 * factor, from the mash and the chum clouds at the hook.
	 */
	public static double waitFactor(ServerPlayer angler, FishingHook hook) {
		Cast cast = cast(hook);
		// A fresh cast always clears the rebite flag, so a rebite from the last bite on this hook
		// does not carry into the new wait.
		cast.rebite = false;
		ItemStack rod = TackleBox.rod(angler);
		cast.seatedMash = TackleBox.working(angler, rod) == Bait.MASH;
		cast.bagMash = TackleBox.bagWorking(angler, rod) == Bait.MASH;
		SkyblockConfig cfg = SkyblockConfig.get();
		// Each working mash counts once: seated and bagged mash together give two, which the mash
		// factor turns into a single multiplier.
		int mashes = (cast.seatedMash ? 1 : 0) + (cast.bagMash ? 1 : 0);
		double jerked = AnglingRules.mashFactor(cfg.baitMashWait, mashes);
		// chum clouds at the hook shorten the wait further
		cast.waitFactor = hook.level() instanceof ServerLevel chummed
				? jerked * Chum.factor(chummed, hook.blockPosition())
				: jerked;
		return cast.waitFactor;
	}

	/** Ticks until the hook is clean, shortened by each spinner: held, seated and bagged. */
	public static int cleanTicks(ServerPlayer angler, Bait held) {
		SkyblockConfig cfg = SkyblockConfig.get();
		ItemStack rod = TackleBox.rod(angler);
		// Up to three spinners count: the held bait, the seated bait and the bagged bait, each
		// adding one.
		int spinners = (held == Bait.SPINNER ? 1 : 0)
				+ (TackleBox.working(angler, rod) == Bait.SPINNER ? 1 : 0)
				+ (TackleBox.bagWorking(angler, rod) == Bait.SPINNER ? 1 : 0);
		return AnglingRules.cleanTicks(cfg.cleanHookTicks, cfg.spinnerCleanTicks, spinners);
	}

	/** Whether the hook's current bite is a let-it-run rebite rather than a fresh cast. */
	public static boolean isRebite(FishingHook hook) {
		return hook != null && cast(hook).rebite;
	}

	/** The wait factor in force: a rebite ignores the cast's factor. */
	public static double currentWaitFactor(FishingHook hook) {
		Cast c = cast(hook);
		// A rebite waits at the plain rate, since its delay was already set when the bite was cut
		// loose.
		return c.rebite ? 1.0 : c.waitFactor;
	}

	/** Whether the rebite was cut to the no-junk table. */
	public static boolean rebitesAsTable(FishingHook hook) {
		return hook != null && cast(hook).rebite
				&& cast(hook).cut == AnglingRules.Rebite.TABLE_NO_JUNK;
	}

	/**
	 * Whether cutting this bite with let it run would turn the rebite into
	 * a no-junk table roll.
	 */
	public static boolean cutsToTable(ServerPlayer angler, FishingHook hook) {
		// Only a hook that is a void bobber and currently biting has an outcome to judge;
		// otherwise this is false.
		VoidFishing.Outcome bite = hook instanceof VoidBobber line && line.ultimateskyblock$biting()
				? line.ultimateskyblock$outcome() : null;
		return bite != null && SkyblockConfig.get().perksEnabled && Perk.LET_IT_RUN.has(angler)
				&& AnglingRules.cutRebite(bite.category()) == AnglingRules.Rebite.TABLE_NO_JUNK;
	}

	// --- let it run ---------------------------------------------------------

	/** A sneaking let-it-run angler releases a biting fish. */
	public static boolean sneakCut(ServerPlayer angler, FishingHook hook) {
		if (!SkyblockConfig.get().perksEnabled || !angler.isShiftKeyDown()
				|| !Perk.LET_IT_RUN.has(angler) || !(hook instanceof VoidBobber line)
				|| !line.ultimateskyblock$biting()) {
			return false;
		}
		return line.ultimateskyblock$release();
	}

	/**
	 * Cuts a biting fish loose and sets a rebite after a random delay.
	 * Resets the cast's mash bookkeeping so it does not carry over to the
	 * rebite.
	 */
	public static boolean letItRun(ServerPlayer angler, FishingHook hook) {
		if (!(hook instanceof VoidBobber line) || !line.ultimateskyblock$biting()
				|| !Perk.LET_IT_RUN.has(angler) || !(hook.level() instanceof ServerLevel level)) {
			return false;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		// the lost bite's category decides what the rebite rolls from
		VoidFishing.Outcome cutBite = line.ultimateskyblock$outcome();
		// The delay is drawn between the configured minimum and maximum ticks from one uniform
		// random number.
		line.ultimateskyblock$rebite(AnglingRules.rebiteTicks(cfg.letItRunMinTicks,
				cfg.letItRunMaxTicks, angler.getRandom().nextDouble()));
		Cast cast = cast(hook);
		cast.rebite = true;
		// With perks off, or with no outcome to read, the rebite always rolls from species.
		cast.cut = cfg.perksEnabled && cutBite != null
				? AnglingRules.cutRebite(cutBite.category())
				: AnglingRules.Rebite.SPECIES;
		// Mash flags are cleared so the landing of the rebite does not spend mash that was counted
		// for the lost bite.
		cast.seatedMash = false;
		cast.bagMash = false;
		level.playSound(null, hook.getX(), hook.getY(), hook.getZ(),
				SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.7F, 0.6F);
		level.playSound(null, angler.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE,
				SoundSource.NEUTRAL, 0.5F, 0.6F);
		level.sendParticles(ParticleTypes.BUBBLE_POP, hook.getX(), hook.getY() + 0.2, hook.getZ(),
				6, 0.2, 0.1, 0.2, 0.02);
		return true;
	}

	// --- earthcaller --------------------------------------------------------

	/** Lets Earthcaller reshape an EARTH catch; other categories pass through. */
	public static List<ItemStack> plunge(VoidFishing.Line line, VoidFishing.Category category,
			List<ItemStack> rolled) {
		return category == VoidFishing.Category.EARTH ? Earthcaller.plunge(line, rolled) : rolled;
	}

	// --- sift ---------------------------------------------------------------

	/**
	 * Picks a bite's species from the line's weights, retrying with the
	 * looser weights when nothing fits. A honed let-it-run rebite sifts
	 * several picks, favouring species missing from the journal.
	 */
	public static @Nullable Species species(VoidFishing.Line line, net.minecraft.util.RandomSource random) {
		ServerPlayer angler = line.angler();
		JournalState.Page page = JournalState.get(line.level().getServer()).of(angler.getUUID());
		java.util.function.ToIntFunction<Species> weights = Bait.lineWeights(
				line, AnglerOath.sightWeights(angler, page), true);
		Species first = Species.pick(line.where(), random, weights);
		// The first pass uses the strict line weights; only when it finds no species are the
		// looser weights tried, and both failing means no species at all.
		if (first == null) {
			weights = Bait.lineWeights(line, AnglerOath.sightWeights(angler, page), false);
			first = Species.pick(line.where(), random, weights);
		}
		if (first == null) {
			return null;
		}
		FishingHook hook = angler.fishing;
		// Uses get rather than cast() so that sifting never creates state for a hook that was
		// never started; with no state the first pick stands.
		Cast cast = hook == null ? null : CASTS.get(hook);
		if (cast == null || !cast.rebite || !Honed.has(angler, Perk.LET_IT_RUN)) {
			return first;
		}
		// A configured count below one still yields one roll, so picks[0] always exists and the
		// loop below never meets an empty array.
		int rolls = Math.max(1, SkyblockConfig.get().siftRolls);
		Species[] picks = new Species[rolls];
		boolean[] lacking = new boolean[rolls];
		picks[0] = first;
		for (int i = 0; i < rolls; i++) {
			if (i > 0) {
				Species next = Species.pick(line.where(), random, weights);
				// A failed later pick falls back to the first species, so every slot holds a
				// species and the journal lookup below never sees null.
				picks[i] = next != null ? next : first;
			}
			lacking[i] = page.count(picks[i].id()) == 0;
		}
		// Each slot is marked by whether the journal has none of that species yet; the sift
		// chooses an index among the picks from those marks.
		return picks[AnglingRules.sift(lacking)];
	}

	// --- double catch -------------------------------------------------------

	/**
	 * Gives a JUNK, LIFE or EARTH catch the player's double-catch chance to
	 * roll its table again. Species catches are left to {@link #landed}.
	 */
	static void doubleCatch(VoidFishing.Line line, VoidFishing.Category category,
			List<ItemStack> items) {
		if (category != VoidFishing.Category.JUNK && category != VoidFishing.Category.LIFE
				&& category != VoidFishing.Category.EARTH) {
			return;
		}
		ServerPlayer angler = line.angler();
		ServerLevel level = line.level();
		// Returns unless a uniform roll falls below the player's double-catch chance; a chance of
		// 0.5 doubles about half these catches.
		if (level.getRandom().nextDouble() >= Skills.doubleCatchChance(angler)) {
			return;
		}
		int added = 0;
		// roll the table again; only items that may double are kept
		for (ItemStack extra : VoidFishing.table(level, category, line.params())) {
			if (Doubling.mayDouble(extra)) {
				items.add(extra);
				added++;
			}
		}
		// Feedback and telemetry only fire when at least one rolled item was allowed to double.
		if (added > 0) {
			Telemetry.count(level.getServer(), angler, "angling.doubles", 1L);
			Signals.emitTo(angler, angler.blockPosition(), Signals.Tier.MINOR, Signals.cue("catch.double"));
			Overlay.send(angler, Component.translatable("angling.ultimateskyblock.double_catch")
					.withStyle(ChatFormatting.AQUA));
		}
	}

	// --- landing: everything that happens when a hook comes in -----------

	/**
	 * Shapes a landed catch before it is handed over: twin hook and oath
	 * doubles, tide caller doubling, bait use, perk deeds, the buoy's second
	 * line, Earthcaller loam and the glass line.
	 */
	public static List<ItemStack> landed(VoidFishing.Line line, VoidFishing.Outcome outcome, Grade grade,
			boolean clean, List<ItemStack> items) {
		ServerPlayer angler = line.angler();
		ServerLevel level = line.level();
		FishingHook hook = angler.fishing;
		Cast cast = hook == null ? null : CASTS.get(hook);
		List<ItemStack> out = items;
		Species species = outcome.category() == VoidFishing.Category.SPECIES ? outcome.species() : null;
		int rolls = 1;
		// Twin hook takes precedence: with it, the oath's twins branch below is never tried for
		// the same catch.
		if (Perk.TWIN_HOOK.has(angler) && !items.isEmpty()) {
			boolean twinned = false;
			if (!SkyblockConfig.get().perksEnabled) {
				// without perks, only a clean species catch twins
				if (species != null && clean) {
					out = twin(angler, items, species);
					twinned = true;
				}
			} else {
				Twinned twins = twinEvery(line, outcome.category(), species, items);
				out = twins.items();
				// twinEvery hands back the very same list when nothing was added, so an identity
				// check tells whether twinning happened.
				twinned = out != items;
				rolls = twins.rolls();
			}
			if (twinned) {
				Telemetry.count(level.getServer(), angler, "angling.twins", 1L);
				Signals.emitTo(angler, angler.blockPosition(), Signals.Tier.MINOR, Signals.cue("catch.double"));
			}
			// deeds count only clean species twins
			if (twinned && species != null && clean) {
				Deeds.add(angler, Perk.TWIN_HOOK, 0, 1);
				Deeds.kind(angler, Perk.TWIN_HOOK, 1, species.id());
			}
		} else if (outcome.run() && species != null && SkyblockConfig.get().perksEnabled && !items.isEmpty()) {
			out = AnglerOath.twins(line, species, items);
			// Two rolls when the oath added a twin, one otherwise; tide caller uses this count
			// when it doubles again.
			rolls = out != items ? 2 : 1;
		}
		// tide caller may double the catch again
		out = TideCaller.doubled(line, outcome.category(), species, out, rolls);
		ItemStack rod = line.rod();
		// Worked out once so that both the seated and the bagged bait checks agree on whether the
		// reel is free.
		boolean free = TackleBox.freeReel(angler, clean);
		// the seated bait is used up unless the reel is free
		Bait seated = TackleBox.working(angler, rod);
		// Each seated bait has its own rule for being used: a spinner always, mash only if it was
		// working at the cast, bark grub only on a species catch, rot lure only at night.
		if (!free && (seated == Bait.SPINNER
				|| seated == Bait.MASH && cast != null && cast.seatedMash
				|| seated == Bait.BARK_GRUB && species != null
				|| seated == Bait.ROT_LURE && Horrors.night(level.getServer()))) {
			TackleBox.useOne(angler, rod);
		}
		// a bagged spinner or mash is used the same way
		Bait bagged = TackleBox.bagWorking(angler, rod);
		if (!free && (bagged == Bait.SPINNER
				|| bagged == Bait.MASH && cast != null && cast.bagMash)) {
			TackleBox.useBag(angler, rod);
		}
		// Runs whether or not any bait was used.
		TackleBox.spare(angler, rod);
		// tackle box deeds: held and seated bait together
		Bait held = Bait.of(angler);
		if (seated != Bait.NONE && held != Bait.NONE) {
			Deeds.add(angler, Perk.TACKLE_BOX, 0, 1);
			Deeds.kind(angler, Perk.TACKLE_BOX, 1, AnglingRules.pairKey(held.name(), seated.name()));
		}
		// buoy deeds for a line hanging from a buoy
		Buoys.Stand buoy = Buoys.hanging(level, angler.getUUID(), line.bobber());
		if (buoy != null) {
			Deeds.add(angler, Perk.BUOY, 0, 1);
			// a twinfin caught with no shoal mates in the water
			if (species != null && species.id().equals("twinfin")
					&& Shoals.mates(level, angler.getUUID(), line.bobber()).isEmpty()) {
				Deeds.atLeast(angler, Perk.BUOY, 1, 1);
			}
		}
		// buoy: a table catch brings up a second line
		if (SkyblockConfig.get().perksEnabled && outcome.category().table() && Perk.BUOY.has(angler)) {
			Buoys.secondLine(line);
		}
		// chum deeds for a catch under a cloud
		if (Chum.clouds(level, line.bobber()) > 0) {
			Deeds.add(angler, Perk.CHUM, 0, 1);
			if (species != null) {
				Deeds.kind(angler, Perk.CHUM, 1, species.id());
			}
		}

		// let it run deeds for a rebite catch, the second one for a fine grade or better
		if (cast != null && cast.rebite) {
			// The flag is cleared at landing, so the rebite deeds are counted once and the next
			// cast on this hook starts fresh.
			cast.rebite = false;
			if (species != null) {
				Deeds.kind(angler, Perk.LET_IT_RUN, 0, species.id());
				// Relies on grade order: every grade at or after FINE in declaration order counts.
				if (grade.ordinal() >= Grade.FINE.ordinal()) {
					Deeds.atLeast(angler, Perk.LET_IT_RUN, 1, 1);
				}
			}
		}

		// earthcaller deeds; honed turns the catch to loam
		if (outcome.category() == VoidFishing.Category.EARTH && Earthcaller.chose(angler, outcome) && !out.isEmpty()) {
			Deeds.add(angler, Perk.EARTHCALLER, 0, 1);
			Deeds.kind(angler, Perk.EARTHCALLER, 1,
					BuiltInRegistries.ITEM.getKey(out.getFirst().getItem()).toString());
			if (Honed.has(angler, Perk.EARTHCALLER)) {
				out = loam(out);
			}
		}

		// glass line: the smelting partner fires sand into glass
		if (outcome.category() == VoidFishing.Category.EARTH) {
			// Runs after loam so any sand left in the catch is fired; without the duo or a partner
			// with smelting touch it passes unchanged.
			out = glass(angler, out);
		}

		// squall line deeds: a stormray inside a squall, any species in the nether or end
		if (species != null) {
			if ("stormray".equals(species.id()) && Squalls.inside(level, line.bobber())) {
				Deeds.atLeast(angler, Perk.SQUALL_LINE, 0, 1);
			}
			if (level.dimension() == Level.NETHER || level.dimension() == Level.END) {
				Deeds.atLeast(angler, Perk.SQUALL_LINE, 1, 1);
			}
		}
		AnglerOath.landed(angler, outcome, grade, clean);
		TideCaller.landed(angler, level, line.bobber(), clean);
		return out;
	}

	/** A catch's items after doubling, and how many rolls made it. */
	private record Twinned(List<ItemStack> items, int rolls) {
	}

	/**
	 * Twin hook with perks: every eligible catch gets an extra roll, two
	 * while a honed hand keeps the streak. {@code rolls} counts the
	 * original roll and the extras.
	 */
	private static Twinned twinEvery(VoidFishing.Line line, VoidFishing.Category category,
			@Nullable Species species, List<ItemStack> items) {
		if (!twins(category, species)) {
			return new Twinned(items, 1);
		}
		ServerPlayer angler = line.angler();
		SkyblockConfig cfg = SkyblockConfig.get();
		int copies = 1;
		// Two extra rolls only while the honed player's streak is at or above the configured
		// streak; otherwise one.
		if (Honed.has(angler, Perk.TWIN_HOOK) && VoidFishing.streak(angler) >= cfg.doubleUpStreak) {
			copies = 2;
		}
		List<ItemStack> out = new ArrayList<>(items);
		boolean added = false;
		for (int i = 0; i < copies; i++) {
			for (ItemStack extra : extraRoll(line, category, species)) {
				if (!Doubling.mayDouble(extra)) {
					continue;
				}
				addExtra(out, extra, species != null);
				added = true;
			}
		}
		// rolls counts the original roll plus the extras, e.g. 3 when two copies were rolled; if
		// no extra could double, the input list comes back untouched with one roll.
		return added ? new Twinned(out, 1 + copies)
				: new Twinned(items, 1);
	}

	/** Which catches twin hook can double: junk, earth, life and any species. */
	static boolean twins(VoidFishing.Category category, @Nullable Species species) {
		return category == VoidFishing.Category.JUNK || category == VoidFishing.Category.EARTH
				|| category == VoidFishing.Category.LIFE || species != null;
	}

	/** One extra roll: a twin fish for a species, else another table haul. */
	static List<ItemStack> extraRoll(VoidFishing.Line line, VoidFishing.Category category,
			@Nullable Species species) {
		if (!twins(category, species)) {
			return List.of();
		}
		if (species != null) {
			return List.of(twinFish(line.angler(), species));
		}
		return VoidFishing.table(line.level(), category, line.params());
	}

	/** Adds an extra: a fish may merge into the first stack, table items are added as they are. */
	static void addExtra(List<ItemStack> out, ItemStack extra, boolean fish) {
		if (fish) {
			addTwin(out, extra);
		} else {
			out.add(extra);
		}
	}

	/** A twin fish with its own grade roll; a non-keepsake becomes a fillet under the fish fry duo. */
	static ItemStack twinFish(ServerPlayer angler, Species species) {
		RandomSource random = angler.getRandom();
		// One uniform number is graded against the configured weights with every modifier at zero.
		Grade grade = Grade.byIndex(FishingRules.grade(new double[]{random.nextDouble()},
				SkyblockConfig.get().gradeWeights, 0, 0, 0, 0));
		// Keepsake grades always stay fish; only non-keepsakes may become a fillet under the fish
		// fry duo.
		if (!grade.keepsake() && Duos.lit(angler, Duo.FISH_FRY, Perk.TWIN_HOOK)) {
			return Hearty.make(new ItemStack(ModItems.VOID_FILLET));
		}
		return grade.apply(new ItemStack(species.item()), SpeciesRoll.size(species, grade, random));
	}

	private static void addTwin(List<ItemStack> out, ItemStack twin) {
		// Assumes out is non-empty; callers only twin a catch that had items.
		ItemStack first = out.getFirst();
		// Merges only two common stacks of the same item and components that together fit one
		// stack, e.g. 1 and 1 under a limit of 64 make 2; anything else is added separately.
		if (Grade.of(twin) == Grade.COMMON && Grade.of(first) == Grade.COMMON
				&& ItemStack.isSameItemSameComponents(first, twin)
				&& first.getCount() + twin.getCount() <= first.getMaxStackSize()) {
			out.set(0, first.copyWithCount(first.getCount() + twin.getCount()));
		} else {
			out.add(twin);
		}
	}

	/**
	 * Twin hook without perks: the catch lands one more fish, common unless
	 * a honed hand keeps the streak.
	 */
	private static List<ItemStack> twin(ServerPlayer angler, List<ItemStack> items, Species species) {
		List<ItemStack> out = new ArrayList<>(items);
		SkyblockConfig cfg = SkyblockConfig.get();
		RandomSource random = angler.getRandom();
		// a honed streak rolls the twin's grade
		Grade grade = Grade.COMMON;
		// The twin is common unless the honed player's streak reaches the configured streak, in
		// which case its grade is rolled.
		if (Honed.has(angler, Perk.TWIN_HOOK) && VoidFishing.streak(angler) >= cfg.doubleUpStreak) {
			grade = Grade.byIndex(FishingRules.grade(new double[]{random.nextDouble()},
					cfg.gradeWeights, 0, 0, 0, 0));
		}
		ItemStack twin = grade.apply(new ItemStack(species.item()), SpeciesRoll.size(species, grade, random));
		// fish fry duo: the twin comes up as a fillet
		if (!grade.keepsake() && Duos.lit(angler, Duo.FISH_FRY, Perk.TWIN_HOOK)) {
			out.add(Hearty.make(new ItemStack(ModItems.VOID_FILLET)));
			return out;
		}
		ItemStack first = out.getFirst();
		// A common twin grows a common first stack by one while it has room, else it is added as
		// its own stack.
		if (grade == Grade.COMMON && Grade.of(first) == Grade.COMMON
				&& first.getCount() < first.getMaxStackSize()) {
			out.set(0, first.copyWithCount(first.getCount() + 1));
		} else {
			out.add(twin);
		}
		return out;
	}

	/** Earthcaller honed: a loam catch's first stack is recounted by the loam line count. */
	private static List<ItemStack> loam(List<ItemStack> items) {
		List<ItemStack> out = new ArrayList<>(items);
		ItemStack first = out.getFirst();
		if (AnglingRules.loam(BuiltInRegistries.ITEM.getKey(first.getItem()).toString())) {
			// The new count is capped at the stack limit, so a large loam count never makes an
			// oversized stack.
			out.set(0, first.copyWithCount(Math.min(first.getMaxStackSize(),
					AnglingRules.loamCount(first.getCount(), SkyblockConfig.get().loamLineCount))));
		}
		return out;
	}

	/**
	 * Glass line duo: sand is fired to glass with the smelting partner's
	 * fuel; what the fuel does not cover stays sand.
	 */
	private static List<ItemStack> glass(ServerPlayer angler, List<ItemStack> items) {
		if (!Duos.lit(angler, Duo.GLASS_LINE, Perk.EARTHCALLER)) {
			return items;
		}
		ServerPlayer smelter = Duos.partner(angler, Duo.GLASS_LINE);
		if (smelter == null || !PerkToggles.on(smelter, Perk.SMELTING_TOUCH)) {
			return items;
		}
		List<ItemStack> out = new ArrayList<>();
		for (ItemStack stack : items) {
			if (!AnglingRules.sand(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) {
				out.add(stack);
				continue;
			}
			// The partner's fuel decides how much of the stack is fired; e.g. 5 sand with fuel for
			// 3 lands as 3 glass and 2 sand.
			int cooked = SmeltingTouch.fuel(smelter, stack.getCount());
			if (cooked > 0) {
				out.add(new ItemStack(Items.GLASS, cooked));
			}
			if (cooked < stack.getCount()) {
				out.add(stack.copyWithCount(stack.getCount() - cooked));
			}
		}
		return out;
	}

	// --- chum ---------------------------------------------------------------

	/** Throws the offhand junk at the hanging line as a chum cloud. */
	private static boolean chum(ServerPlayer player, ItemStack rod) {
		FishingHook hook = hanging(player);
		if (hook == null) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.chum_cast")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		ItemStack junk = player.getOffhandItem();
		// Creative players skip the item count and do not spend junk.
		if (!player.isCreative() && junk.getCount() < cfg.chumItems) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.chum_short", cfg.chumItems)
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		ServerLevel level = player.level();
		// honed: the slick radius and duration
		boolean slick = Honed.has(player, Perk.CHUM);
		Chum.Throw thrown = Chum.spread(level, hook.blockPosition(), junk.getItem(), player.getUUID(),
				slick ? cfg.chumSlickRadius : cfg.chumRadius, slick ? cfg.chumSlickTicks : cfg.chumTicks);
		// Junk is spent only after the throw succeeds, so a refused throw leaves the offhand as it
		// was.
		if (!thrown.thrown()) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.chum_thick", cfg.chumWait.length)
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		if (!player.isCreative()) {
			junk.shrink(cfg.chumItems);
		}
		level.playSound(null, hook.getX(), hook.getY(), hook.getZ(),
				SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.6F, 1.3F);
		level.playSound(null, player.blockPosition(), SoundEvents.FISHING_BOBBER_THROW,
				SoundSource.PLAYERS, 0.6F, 0.8F);
		int clouds = AnglingRules.countedClouds(Chum.clouds(level, hook.blockPosition()), cfg.chumWait);
		Overlay.send(player, Component.translatable("message.ultimateskyblock.chum",
				clouds, String.format(java.util.Locale.ROOT, "%.2f",
						Chum.factor(level, hook.blockPosition())))
				.withStyle(ChatFormatting.AQUA));
		// a new cloud counts for tide caller
		if (thrown == Chum.Throw.NEW) {
			TideCaller.chummed(player, level, hook.blockPosition());
		}
		return true;
	}

	// --- squall line --------------------------------------------------------

	/** Whether the stack is a species other than the first, of a grade that calls a squall. */
	static boolean squallFish(ItemStack stack) {
		Species species = Species.of(stack);
		// The first species never calls a squall, whatever its grade.
		return species != null && !species.equals(Species.first())
				&& Squalls.calls(Grade.of(stack).ordinal(), SkyblockConfig.get().squallFishGrade);
	}

	/**
	 * Opens a squall at the hanging line, spending the offhand fish. A place
	 * holds one squall at a time.
	 */
	private static boolean squall(ServerPlayer player, ItemStack rod) {
		FishingHook hook = hanging(player);
		if (hook == null) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.squall_cast")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		ServerLevel level = player.level();
		Squalls.Squall there = Squalls.at(level, hook.blockPosition());
		// One squall per place: while one is open the player is told how long remains and nothing
		// is spent.
		if (there != null) {
			// Time left is measured against the overworld's game time, the clock the squall's end
			// is kept in.
			long left = there.until() - level.getServer().overworld().getGameTime();
			Overlay.send(player, Component.translatable("message.ultimateskyblock.squall_already",
					TideCaller.time(left)).withStyle(ChatFormatting.GRAY));
			return false;
		}
		// honed opens a night squall
		boolean night = Honed.has(player, Perk.SQUALL_LINE);
		Squalls.open(level, hook.blockPosition(), player.getUUID(), night);
		if (!player.isCreative()) {
			// The fish is spent only after the squall opens, and never by a creative player.
			player.getOffhandItem().shrink(1);
		}
		Overlay.send(player, Component.translatable(night ? "message.ultimateskyblock.squall_night" : "message.ultimateskyblock.squall",
				TideCaller.time(SkyblockConfig.get().squallTicks)).withStyle(ChatFormatting.AQUA));
		return true;
	}

	/** Whether the player is inside his own tide call. */
	public static boolean inOwnCall(ServerPlayer player) {
		return TideCaller.inOwnCall(player);
	}
}
