package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.team.TeamState;

/** Omens: an item that belongs to a goal of a later tier, looked up in the codex, lets the team glimpse that
 *  goal — once per goal per team, announced with a toast to every online player. */
public final class Omens {

    /** The team's distinct set that records glimpsed goals. */
    public static final String SET = "omens";

    /** item → the goal it foretells, loaded from the Book's omens map. */
    private static volatile Map<String, Identifier> omens = Map.of();

    private Omens() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(Omens::load);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
    }

    /** An item looked up in the codex: does it glimpse the future? */
    static void onCodex(MinecraftServer server, String itemId) {
        Identifier goal = omens.get(itemId);
        if (goal == null) {
            return;
        }
        AdvancementHolder advancement = server.getAdvancements().get(goal);
        TeamState team = TeamState.get(server);
        // A goal with no reward entry counts as tier 0 and so is never above the open tier.
        int tier = RewardService.reward(goal).map(RewardService.Reward::tier).orElse(0);
        // The distinct-set add comes last in the chain, so a goal is recorded as glimpsed only
        // when every other check passed; a false result means another lookup already took it.
        if (advancement == null || tier <= team.openTier()
                || team.distinct("advancements").contains(goal.toString())
                || !team.addDistinct(SET, goal.toString())) {
            return; // not a foreign goal / already reachable / already seen by this team
        }
        // A foretelling: a toast for every online player who can receive it.
        ItemStack foreign = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId)));
        ToastPayload toast = new ToastPayload(
                foreign,
                Component.translatable("toast.ultimateskyblock.omen"),
                Component.translatable("toast.ultimateskyblock.omen_line",
                        RewardService.title(advancement),
                        Component.translatable("tier.ultimateskyblock." + tier)));
        // Clients without the toast channel are skipped, not sent a payload they cannot decode.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, ToastPayload.TYPE)) {
                ServerPlayNetworking.send(player, toast);
            }
        }
    }

    /** The goal this item foretells, if any. */
    public static Identifier foretells(String itemId) {
        return omens.get(itemId);
    }

    /**
     * Runs on server start and after every data-pack reload, even a failed one, so the map always
     * matches the current resources.
     */
    private static void load(MinecraftServer server) {
        Map<String, Identifier> loaded = new HashMap<>();
        server.getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "book/omens.json"))
                .ifPresent(resource -> {
                    try (Reader reader = resource.openAsReader()) {
                        // A missing "omens" object or a non-string value throws here; the catch
                        // keeps whatever entries were read before that point.
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("omens");
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            loaded.put(e.getKey(), Identifier.parse(e.getValue().getAsString()));
                        }
                    } catch (IOException | RuntimeException e) {
                        UltimateSkyblock.LOGGER.error("Could not load the book's omens", e);
                    }
                });
        // The whole map is swapped in one volatile write, so readers see either the old map or the
        // new one, never a half-built one.
        omens = Map.copyOf(loaded);
    }
}
