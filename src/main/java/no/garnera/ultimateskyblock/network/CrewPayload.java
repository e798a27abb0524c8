/*
 * Builds and sends the list of online players with their perk names. broadcast reads each player's
 * perks from the skill state, packs them into one immutable payload and sends that same payload to
 * each player whose client accepts the type. broadcast caps members at 32, the same limit the
 * outer list codec enforces.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The crew list: every online player with the perks they carry.
 */
public record CrewPayload(List<Member> members) implements CustomPacketPayload {
    public record Member(UUID id, String name, List<String> perks) {
        /**
         * The id goes through the UUID stream codec. Perks are capped at 64 names per member, so a
         * player with more would fail encoding.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Member> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Member::id,
                ByteBufCodecs.STRING_UTF8, Member::name,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), Member::perks,
                Member::new);
    }

    public static final Type<CrewPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "crew"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CrewPayload> CODEC =
            StreamCodec.composite(
                    Member.CODEC.apply(ByteBufCodecs.list(32)), CrewPayload::members,
                    CrewPayload::new);

    /** Sends the current crew to every online player that can receive it, if skills are active.
     *  Fake players are left out and the list holds at most 32 members. */
    public static void broadcast(net.minecraft.server.MinecraftServer server) {
        // Returns before reading any skill state when skills are inactive, so nothing is sent.
        if (!no.garnera.ultimateskyblock.skill.Skills.active(server)) return;
        java.util.List<Member> members = new java.util.ArrayList<>();
        var state = no.garnera.ultimateskyblock.skill.SkillState.get(server);
        for (var player : server.getPlayerList().getPlayers()) {
            // Fake players are skipped before the size check, so they never take one of the 32
            // slots.
            if (player instanceof net.fabricmc.fabric.api.entity.FakePlayer) continue;
            // Keeps the first 32 real players in player-list order. Later players are left out of
            // the list but still receive it below.
            if (members.size() < 32) {
                // List.copyOf snapshots the perks, so later changes to the skill state do not
                // alter the payload.
                members.add(new Member(player.getUUID(), player.getName().getString(),
                        java.util.List.copyOf(
                                state.of(player.getUUID()).perks())));
            }
        }
        CrewPayload payload = new CrewPayload(java.util.List.copyOf(members));
        // This loop does not skip fake players; canSend alone decides who gets the payload.
        for (var player : server.getPlayerList().getPlayers()) {
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player, TYPE)) {
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload);
            }
        }
    }

    @Override
    public Type<CrewPayload> type() {
        return TYPE;
    }
}
