package no.garnera.ultimateskyblock.client.skill;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.network.CrewPayload;
import no.garnera.ultimateskyblock.skill.Duo;
import no.garnera.ultimateskyblock.skill.Perk;

import org.jspecify.annotations.Nullable;

/** The client's mirror of the crew's perks. */
public final class ClientCrew {
    /**
     * Replaced whole by each payload and emptied on disconnect.
     */
    private static List<CrewPayload.Member> members = List.of();

    private ClientCrew() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CrewPayload.TYPE,
                (payload, context) -> members = payload.members());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> members = List.of());
    }

    /** Names of the crew members other than the viewer who hold the perk. */
    public static List<String> holders(Perk perk) {
        Minecraft minecraft = Minecraft.getInstance();
        List<String> out = new ArrayList<>();
        for (CrewPayload.Member member : members) {
            // The viewer is skipped only when a local player exists; with none, every member
            // counts.
            if (minecraft.player != null && member.id().equals(minecraft.player.getUUID())) continue;
            if (member.perks().contains(perk.id())) out.add(member.name());
        }
        return out;
    }

    /** The first crew member other than the viewer who holds the perk, or {@code null}. */
    public static CrewPayload.@Nullable Member holder(Perk perk) {
        Minecraft minecraft = Minecraft.getInstance();
        for (CrewPayload.Member member : members) {
            if (minecraft.player != null && member.id().equals(minecraft.player.getUUID())) continue;
            if (member.perks().contains(perk.id())) return member;
        }
        return null;
    }

    /**
     * A perk's active duos as lines: whether the viewer or a crew member holds the
     * other half, or that someone is needed, followed by the duo's description.
     */
    public static List<Line> duoLines(Perk perk) {
        List<Line> lines = new ArrayList<>();
        // Each active duo adds two lines: a status line and its description.
        for (Duo duo : Duo.values()) {
            if (!duo.has(perk) || duo.retired()) continue;
            Perk other = duo.other(perk);
            // The crew is only searched when the viewer lacks the other perk, since owning it
            // takes precedence.
            CrewPayload.Member holder = ClientSkills.has(other) ? null : holder(other);
            if (ClientSkills.has(other)) {
                lines.add(new Line(Component.translatable("screen.ultimateskyblock.perks.duo_own",
                        other.displayName(), duo.displayName()), ChatFormatting.GOLD));
            } else if (holder != null) {
                lines.add(new Line(Component.translatable("screen.ultimateskyblock.perks.duo_with",
                        holder.name(), other.displayName(), duo.displayName()), ChatFormatting.GOLD));
            } else {
                lines.add(new Line(Component.translatable("screen.ultimateskyblock.perks.duo_needs",
                        duo.displayName(), other.displayName()), ChatFormatting.DARK_GRAY));
            }
            lines.add(new Line(duo.description(), ChatFormatting.GRAY));
        }
        return lines;
    }

    public record Line(Component text, ChatFormatting style) {
    }
}
