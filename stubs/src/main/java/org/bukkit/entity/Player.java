// Stand-in for the Bukkit API type org.bukkit.entity.Player (stubs/): only the members AlphaAC calls, plus the state
// behind them. The host makes one with new Player(name, op, world) when NAME joins.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Spigot spigot = new Spigot();
    private volatile boolean op;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile int joins = 1;
    private volatile long joinedAt = System.currentTimeMillis();
    private volatile long playedBefore;

    /** A player who joins for the first time, at 0.5 64 0.5 in world (offline-mode UUID from the name). */
    public Player(String name, boolean op, World world) {
        super(EntityType.PLAYER, new Location(world, 0.5, 64, 0.5),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.op = op;
    }

    /** The same player joining again after leaving: back into the world at 0.5 64 0.5. */
    public void rejoin() {
        joins++;
        joinedAt = System.currentTimeMillis();
        super.teleport(new Location(getWorld(), 0.5, 64, 0.5));
        revive();
    }

    /** Leaving: out of the world; the time played so far is kept. */
    @Override
    public void remove() {
        playedBefore += System.currentTimeMillis() - joinedAt;
        super.remove();
    }

    public boolean hasPlayedBefore() {
        return joins > 1;
    }

    public boolean isOnline() {
        return Bukkit.getServer().isOnline(this);
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** A permission set on the player decides; otherwise its plugin.yml default (operators have undeclared ones). */
    public boolean hasPermission(String name) {
        Boolean set = permissions.get(name);
        return set != null ? set : Bukkit.getServer().hasDefaultPermission(name, op);
    }

    /** Sets (or with null unsets) one permission on the player. */
    public void setPermission(String name, Boolean value) {
        if (value == null) permissions.remove(name);
        else permissions.put(name, value);
    }

    /** Prints {@code [NAME] text}, one line each. */
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) StandInServer.print("[" + getName() + "] " + line);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Chat and action-bar text a player receives, printed as plain text: {@code [NAME] text}, then
     *  {@code [NAME can click: COMMAND]} for a clickable component. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toPlainText(components));
            for (BaseComponent c : components) {
                if (c.getClickEvent() != null) StandInServer.print("[" + getName() + " can click: " + c.getClickEvent().getValue() + "]");
            }
        }
    }

    /** The player types the line: a command if it starts with '/', else a chat message. */
    public void chat(String message) {
        StandInServer.chat(this, message);
    }

    /** Runs a command line (without the '/') as this player. */
    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    /** Prints {@code [NAME kicked: reason]}; then the player leaves the server. */
    public void kickPlayer(String message) {
        StandInServer.print("[" + getName() + " kicked: " + message + "]");
        Bukkit.getServer().removePlayer(this);
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent; unless it is cancelled, moves there and prints {@code [NAME teleported to X Y Z]}. */
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        Location to = event.getTo();
        super.teleport(to);
        StandInServer.printTeleported(this, to);
        return true;
    }

    /** Fires PlayerVelocityEvent; unless it is cancelled, the player gets the event's velocity. */
    @Override
    public void setVelocity(Vector velocity) {
        PlayerVelocityEvent event = new PlayerVelocityEvent(this, velocity.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) super.setVelocity(event.getVelocity());
    }

    /** Sets the mode and prints {@code [NAME game mode MODE]}. */
    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        StandInServer.print("[" + getName() + " game mode " + mode + "]");
    }

    /** Creative and spectator players may fly; spectators always do (the stand-in's clients never toggle flight). */
    public boolean getAllowFlight() {
        return getGameMode() == GameMode.CREATIVE || getGameMode() == GameMode.SPECTATOR;
    }

    public boolean isFlying() {
        return getGameMode() == GameMode.SPECTATOR;
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /** The stand-in has no hunger: food stays full. */
    public int getFoodLevel() {
        return 20;
    }

    /** 1.62 standing, 1.27 sneaking. */
    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    public boolean isInWater() {
        Material m = getLocation().getBlock().getType();
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }

    /** PLAY_ONE_MINUTE counts ticks played, over all the player's sessions. */
    public int getStatistic(Statistic statistic) {
        long ms = playedBefore + (isValid() ? System.currentTimeMillis() - joinedAt : 0);
        return (int) (ms / 50);
    }

    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /** A sound sent to this player: prints {@code [NAME hears SOUND]}. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.print("[" + getName() + " hears " + sound + "]");
    }
}
