// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server with a game mode,
// a permission level and a connection; texts sent to it are kept (see Player.messages()), a chat line with the
// commands its clickable parts run.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.util.Util;
import net.minecraft.world.MenuProvider;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private GameType gameType = GameType.SURVIVAL;
    private int permissionLevel;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("playerGameType", gameType.name());
        output.putString("Dimension", level().dimension().identifier().toString());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        try {
            setGameMode(GameType.valueOf(input.getStringOr("playerGameType", GameType.SURVIVAL.name())));
        } catch (IllegalArgumentException e) {
            setGameMode(GameType.SURVIVAL);
        }
    }

    public GameType gameMode() {
        return gameType;
    }

    public boolean setGameMode(GameType gameType) {
        if (this.gameType == gameType) return false;
        this.gameType = gameType;
        getAbilities().mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        getAbilities().instabuild = gameType == GameType.CREATIVE;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    /** Operator permission level, 0 (none) to 4 (owner). */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    private ServerStatsCounter stats = level().getServer().getPlayerList().getPlayerStats(this);
    private ServerRecipeBook recipeBook = new ServerRecipeBook();
    private PlayerAdvancements advancements;
    private Entity camera;
    private boolean disconnected;
    private long lastActionTime = Util.getMillis();
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();

    /**
     * Moves the player; to another level it leaves the old level's list for the new one's, the changed_dimension
     * trigger and Fabric's AFTER_PLAYER_CHANGE_LEVEL fire.
     */
    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        ServerLevel from = level();
        if (super.teleport(transition) == null) return null;
        if (transition.newLevel() != from) {
            net.minecraft.advancements.triggers.CriteriaTriggers.CHANGED_DIMENSION.trigger(this, from.dimension(),
                    transition.newLevel().dimension());
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, from, transition.newLevel());
        }
        return this;
    }

    /**
     * What a respawned player takes over from the old one: game mode, permission level, stats, recipe book, ender chest
     * and last death location (the player list keeps its advancements by profile); inventory and experience too when
     * keeping everything or under keep_inventory, and health when keeping everything. Fabric's attachments go over as
     * the Fabric API copies them: after a death only the copyOnDeath ones, all of them when keeping everything.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        setGameMode(old.gameMode());
        permissionLevel = old.permissionLevel;
        stats = old.stats;
        recipeBook = old.recipeBook;
        for (int i = 0; i < old.getEnderChestInventory().getContainerSize(); i++) {
            getEnderChestInventory().setItem(i, old.getEnderChestInventory().getItem(i));
        }
        if (keepEverything || level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
            getInventory().setSelectedSlot(old.getInventory().getSelectedSlot());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
        }
        if (keepEverything) setHealth(old.getHealth());
        lastDeathLocation = old.lastDeathLocation;
        AttachmentTarget.transfer(old, this, !keepEverything);
    }

    /**
     * Death counts the death, resets the time since death and since rest, and notes where the player died (before the
     * death's listeners run), then dies as a living entity does.
     */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DEATHS));
        resetStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_DEATH));
        resetStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST));
        lastDeathLocation = Optional.of(GlobalPos.of(level().dimension(), blockPosition()));
        super.die(source);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = server.getPlayerList().getPlayerAdvancements(this);
        return advancements;
    }

    /** The title of the menu last opened for this player, as the game sends it to the client with the menu. */
    public Component menuTitle = Component.empty();

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) menuTitle = provider.getDisplayName();
        return id;
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this);
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(Entity entity) {
        this.camera = entity;
    }

    /** What the player looks at within the distance: the first block the view ray hits, or a miss. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public PermissionSet permissions() {
        return PermissionSet.ofLevel(permissionLevel);
    }

    public boolean hasDisconnected() {
        return disconnected || connection != null && connection.disconnectReason() != null;
    }

    public void disconnect() {
        // Only sets the flag in this stub; in Minecraft it also ejects passengers and wakes a
        // sleeping player.
        this.disconnected = true;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    public void resetLastActionTime() {
        this.lastActionTime = Util.getMillis();
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return lastDeathLocation;
    }

    public void setLastDeathLocation(Optional<GlobalPos> location) {
        this.lastDeathLocation = location;
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = Math.max(0, levels);
    }

    public void setExperiencePoints(int points) {
        float max = getXpNeededForNextLevel();
        experienceProgress = Math.max(0, Math.min(points, max - 1)) / max;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getGameProfile().name());
    }

    /** Adds the recipes to this player's recipe book; returns how many were new. */
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        int added = 0;
        for (RecipeHolder<?> recipe : recipes) {
            if (!recipeBook.contains(recipe.id())) {
                recipeBook.add(recipe.id());
                added++;
            }
        }
        return added;
    }

    /**
     * Does nothing in this stub; in Minecraft it sends the offers, villager level, experience and
     * flags to the player's client.
     */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress, boolean canRestock) {
    }

    /** The Q key: the selected stack, or one of it, is thrown ahead. */
    public void drop(boolean all) {
        ItemStack stack = getInventory().removeFromSelected(all);
        drop(stack, false, Prediction.CLIENT_PREDICTED);
    }

    @Override
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        return super.drop(stack, randomly, prediction);
    }

    /** The name shown for the player in the tab list; none means its own name. */
    public Component getTabListDisplayName() {
        return null;
    }

    /** A chat line is kept with the commands its clickable parts run, so the player can type what it would click. */
    @Override
    public void record(String kind, Component text) {
        String commands = kind.equals("chat") && text != null ? net.minecraft.network.chat.ComponentUtils.clickCommands(text) : "";
        super.record(kind, commands.isEmpty() ? text : Component.empty().append(text).append(commands));
    }

    /** Counts the stat up in this player's stats. */
    @Override
    public void awardStat(Stat<?> stat, int count) {
        stats.increment(this, stat, count);
    }

    /** Sets the stat back to 0 in this player's stats. */
    public void resetStat(Stat<?> stat) {
        stats.setValue(this, stat, 0);
    }

    /**
     * Each tick counts toward the play time, alive toward the time since the player last died, and awake toward the
     * time since it last rested, as the game's stats do.
     */
    @Override
    public void tick() {
        super.tick();
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME));
        if (isAlive()) awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_DEATH));
        if (!isSleeping()) awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST));
    }
}
