package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.EchoBedPayload;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Voiced echoes: plays an echo's sound from the reader to everyone in earshot, drives the bed
 * music, and keeps track of collected echoes and the auto-play option.
 */
public final class Echoes {
	/** The echo id carried by a voiced item, looked up in echoes.json. */
	public static final DataComponentType<String> ECHO = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
			Identifier.fromNamespaceAndPath("ultimateskyblock", "echo"),
			DataComponentType.<String>builder().persistent(Codec.STRING)
					.networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

	private static final String ATOM = "echo:";

	/**
	 * heard holds the players actually sent the echo, so stop reaches exactly them even after they
	 * move away.
	 */
	private record Playing(String id, Set<UUID> heard, long until, boolean readerLocal) {
	}

	/**
	 * Plain maps touched only on the server thread from events and ticks; the sets below are
	 * concurrent since they may be changed from networking threads.
	 */
	private static final Map<UUID, Playing> PLAYING = new HashMap<>();
	private static final Map<UUID, Long> LAST_LISTEN = new HashMap<>();

	/** Number of echoes started. */
	private static int starts;

	private static final Set<UUID> AUTO_OFF = ConcurrentHashMap.newKeySet();

	/** Players whose client plays opened echoes itself, so the server does not send them the sound. */
	private static final Set<UUID> LOCAL_START = ConcurrentHashMap.newKeySet();

	/** Opens where the reader's own sound was skipped. */
	private static int localSkips;

	private Echoes() {
	}

	public static void register() {
		EchoData.register();

		// Using a voiced item opens its echo.
		UseItemCallback.EVENT.register((player, level, hand) -> {
			String id = id(player.getItemInHand(hand));
			if (id != null && player instanceof ServerPlayer sp
					&& SkyblockConfig.get().loreEnabled
					&& SkyblockState.isSkyblock(sp.level().getServer())) {
				Features.guard("lore", () -> open(sp, id));
			}
			// PASS lets the item's own use run as well as opening the echo.
			return InteractionResult.PASS;
		});

		Leaving.register("echoes", player -> {
			stop(player);
			AUTO_OFF.remove(player.getUUID());
			// Forget the leaving player so the maps stay bounded by who is online.
			LOCAL_START.remove(player.getUUID());
			LAST_LISTEN.remove(player.getUUID());
		});

		// A player's echo stops when they die or change level.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer player) {
				stop(player);
			}
		});
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> stop(player));
		ServerTickEvents.END_SERVER_TICK.register(Echoes::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			PLAYING.clear();
			LAST_LISTEN.clear();
			AUTO_OFF.clear();
			LOCAL_START.clear();
		});
	}

	/** Opens where the reader's own sound was skipped. */
	public static int localSkips() {
		return localSkips;
	}

	/** Marks a player whose client plays opened echoes locally. */
	public static void clientStartsOpens(ServerPlayer player) {
		LOCAL_START.add(player.getUUID());
	}

	/** Number of echoes started. */
	public static int starts() {
		return starts;
	}

	/** The echo id the player's voice is playing, or null. */
	@Nullable
	public static String playing(ServerPlayer player) {
		Playing playing = PLAYING.get(player.getUUID());
		return playing == null ? null : playing.id();
	}

	/** Players who were sent this player's current echo; empty when nothing plays. */
	public static Set<UUID> hearers(ServerPlayer player) {
		Playing playing = PLAYING.get(player.getUUID());
		return playing == null ? Set.of() : Set.copyOf(playing.heard());
	}

	@Nullable
	public static String id(ItemStack stack) {
		return stack.get(ECHO);
	}

	/** Marks a voiced letter with its echo id and a lore line, when lore is enabled. */
	public static void mark(ItemStack stack, String letterId) {
		if (EchoRules.voiced(letterId) && SkyblockConfig.get().loreEnabled) {
			stack.set(ECHO, EchoRules.idOfLetter(letterId));
			// A visible line saying the item is voiced.
			stack.set(DataComponents.LORE, new ItemLore(List.of(
					Component.translatable("echo.ultimateskyblock.voiced").withStyle(ChatFormatting.GRAY))));
		}
	}

	/** Turns a player's auto-play option on or off. */
	public static void setAutoPlay(ServerPlayer player, boolean on) {
		if (on) {
			AUTO_OFF.remove(player.getUUID());
		} else {
			AUTO_OFF.add(player.getUUID());
		}
	}

	private static boolean optionOn(ServerPlayer player) {
		return !AUTO_OFF.contains(player.getUUID());
	}

	/** Replaces the reader's current echo with the opened one. */
	public static void open(ServerPlayer reader, String id) {
		// The replacing stop keeps the reader's local client sound and bed untouched when her
		// client starts opened echoes itself.
		stop(reader, true);
		play(reader, id, true);
	}

	/**
	 * Sends the echo from the reader to every player in range who receives it, and starts the
	 * bed for each. Nothing is recorded if nobody receives it.
	 */
	private static void play(ServerPlayer reader, String id, boolean viaOpen) {
		EchoData.Echo echo = EchoData.get(id);
		if (echo == null) {
			return;
		}
		// A direct holder, so the sound event need not be registered.
		Holder<SoundEvent> sound = Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.parse(echo.event())));
		Set<UUID> heard = new HashSet<>();
		boolean localReader = false;
		int radius = SkyblockConfig.get().echoHearRadius;
		for (ServerPlayer other : reader.level().getServer().getPlayerList().getPlayers()) {
			if (other.level() != reader.level()) {
				continue;
			}
			// The reader is always in range.
			boolean near = other == reader
					|| EchoRules.hears(other.distanceToSqr(reader), radius, other.isAlive(), other.isSpectator());
			// A reader whose client plays opened echoes itself is not sent the sound; the bed
			// still goes to her.
			if (near && EchoRules.receives(viaOpen || other != reader, optionOn(other))) {
				if (other == reader && viaOpen && LOCAL_START.contains(other.getUUID())) {
					localReader = true;
					localSkips++;
				} else {
					other.connection.send(new ClientboundSoundEntityPacket(sound, SoundSource.VOICE, reader, 1, 1,
							reader.getRandom().nextLong()));
				}
				// A locally started reader is still counted as a hearer so her bed is stopped
				// later with the echo.
				heard.add(other.getUUID());
				bed(other, echo.processing());
			}
		}
		if (heard.isEmpty()) {
			return;
		}
		PLAYING.put(reader.getUUID(), new Playing(id, heard,
				reader.level().getGameTime() + (long) Math.ceil(echo.seconds() * 20) + 20, localReader));
		starts++;
		Telemetry.count(reader.level().getServer(), reader, "echo.plays", 1);
	}

	/**
	 * Plays an echo to each given player from themselves, then collects it for the first of
	 * them. Returns how many were sent.
	 */
	public static int playUnasked(MinecraftServer server, String id, Collection<ServerPlayer> hearers) {
		EchoData.Echo echo = EchoData.get(id);
		if (echo == null || hearers.isEmpty() || !SkyblockConfig.get().loreEnabled) {
			return 0;
		}
		Holder<SoundEvent> sound = Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.parse(echo.event())));
		int sent = 0;
		for (ServerPlayer hearer : hearers) {
			// One echo per hearer at a time.
			stop(hearer);
			hearer.connection.send(new ClientboundSoundEntityPacket(sound, SoundSource.VOICE, hearer, 1, 1,
					hearer.getRandom().nextLong()));
			PLAYING.put(hearer.getUUID(), new Playing(id, Set.of(hearer.getUUID()),
					hearer.level().getGameTime() + (long) Math.ceil(echo.seconds() * 20) + 20, false));
			sent++;
		}
		starts++;
		// Only the first hearer is credited; the echo is collected for the whole server state
		// once.
		collect(server, id, hearers.iterator().next());
		return sent;
	}

	/** Tells a client which bed group to play; empty stops it. Clients without the channel get nothing. */
	private static void bed(ServerPlayer hearer, String group) {
		if (ServerPlayNetworking.canSend(hearer, EchoBedPayload.TYPE)) {
			ServerPlayNetworking.send(hearer, new EchoBedPayload(group));
		}
	}

	/** Stops a player's echo for everyone who heard it. */
	public static void stop(ServerPlayer player) {
		stop(player, false);
	}

	/**
	 * Stops the echo and its bed for every hearer. When replacing, a reader whose client plays
	 * opened echoes itself gets no stop packet and, with her option on, keeps her bed.
	 */
	private static void stop(ServerPlayer player, boolean replacing) {
		Playing playing = PLAYING.remove(player.getUUID());
		if (playing == null) {
			return;
		}
		EchoData.Echo echo = EchoData.get(playing.id());
		MinecraftServer server = player.level().getServer();
		// An echo missing after a reload cannot be stopped by event id; the entry is still
		// removed.
		if (echo == null || server == null) {
			return;
		}
		for (UUID id : playing.heard()) {
			ServerPlayer other = server.getPlayerList().getPlayer(id);
			if (other != null) {
				boolean ownClient = replacing && other == player && LOCAL_START.contains(other.getUUID());
				if (!ownClient) {
					other.connection.send(new ClientboundStopSoundPacket(
							Identifier.parse(echo.event()), SoundSource.VOICE));
				}
				// A locally started reader with auto-play on keeps her bed because the new echo
				// starts it again.
				if (ownClient && optionOn(other)) {
					continue;
				}
				bed(other, "");
			}
		}
	}

	private static void tick(MinecraftServer server) {
		if (PLAYING.isEmpty() || server.getTickCount() % 10 != 0) {
			return; // checked every ten ticks, and only while something plays
		}
		// Iterates a copy because stop removes entries from PLAYING.
		for (Map.Entry<UUID, Playing> entry : Map.copyOf(PLAYING).entrySet()) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				// The player is gone; drop the entry.
				PLAYING.remove(entry.getKey());
			} else if (player.level().getGameTime() >= entry.getValue().until()) {
				stop(player);
			}
		}
	}

	/** Files an echo as collected once, when lore is on and the echo exists. */
	public static void collect(MinecraftServer server, String id, ServerPlayer who) {
		if (SkyblockConfig.get().loreEnabled && EchoData.get(id) != null) {
			LoreState state = LoreState.get(server);
			// The atom check keeps collect idempotent, so a repeat neither rewrites the state nor
			// sends telemetry again.
			if (state.data().atoms().contains(ATOM + id)) {
				return;
			}
			state.update(b -> b.atom(ATOM + id));
			Telemetry.note(server, "echo", id, who);
		}
	}

	/** Ids of the collected echoes. */
	public static Set<String> collected(MinecraftServer server) {
		Set<String> out = new HashSet<>();
		for (String atom : LoreState.peek(server).data().atoms()) {
			if (atom.startsWith(ATOM)) {
				out.add(atom.substring(ATOM.length()));
			}
		}
		return out;
	}

	/** The collected ids, sorted and capped at 256. */
	public static List<String> collectedList(MinecraftServer server) {
		return collected(server).stream().sorted().limit(256).toList();
	}

	/**
	 * A player asks to hear a collected echo: stops it if it is already playing, otherwise
	 * starts it, at most once per listen gap.
	 */
	public static void listen(ServerPlayer player, String id) {
		MinecraftServer server = player.level().getServer();
		long now = player.level().getGameTime();
		// Missing entries default to -100 so a first listen is never held back by the gap.
		long last = LAST_LISTEN.getOrDefault(player.getUUID(), (long) -100);
		if (SkyblockState.isSkyblock(server)
				&& EchoRules.listenAllowed(SkyblockConfig.get().loreEnabled, collected(server).contains(id), now,
						last)) {
			// The time is recorded before playback, so a failed or stopping request still uses up
			// the gap.
			LAST_LISTEN.put(player.getUUID(), now);
			Features.guard("lore", () -> {
				Playing playing = PLAYING.get(player.getUUID());
				if (EchoRules.listen(playing == null ? null : playing.id(), id) == EchoRules.Action.STOP) {
					stop(player);
				} else {
					// Clears any other echo, since play only adds a new entry.
					stop(player); // one echo at a time
					play(player, id, false);
				}
			});
		}
	}

}
