/*
 * Watches the game packets each player sends and receives through PacketEvents. It feeds
 * per-player state in PlayerData and runs the timer, click, combat and inventory-movement checks.
 * setPlugin must be called before run registers the listener, because both handlers use the plugin
 * without a null check. Incoming client packets are dispatched by type to update item use,
 * digging, inventory and click timing, and some checks raise flags through the plugin. Outgoing
 * server packets record transaction ids, rewrite channel registration lists and keep a per-entity
 * tracked position, which attack handling prefers over the live world location.
 */
package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PacketEventsListener extends PacketListenerCommon implements PacketListener, Runnable, ShutdownHandler {
    
    /**
     * Assigned through setPlugin; run and both packet handlers dereference it directly, so it must
     * be set before run executes.
     */
    private Main plugin;
    /**
     * Handle returned by registration, kept so unregister removes exactly this registration; it
     * stays null until run has executed.
     */
    private PacketListenerCommon registered;
    
    public void setPlugin(Main plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void run() {
        // Registers this object with LOWEST priority and keeps the returned handle for unregister.
        registered = PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
        plugin.getLogger().info("[AlphaAC] PacketEvents engine started.");
    }
    
    /**
     * Any failure, including a null handle when run never executed, is swallowed so shutdown
     * cannot throw from here.
     */
    public void unregister() {
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(registered);
        } catch (Throwable ignored) {}
    }

    @Override
    public void shutdown() {
        // Only removes the packet listener; PacketEvents itself is stopped separately through
        // PacketEventsLoader.terminate.
        unregister();
    }
    
    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        Player nativePlayer = (Player) event.getPlayer();
        // Packets with no player attached are ignored entirely, including by the ping tracker.
        if (nativePlayer == null) return;
        // The ping tracker sees every packet of every player, before the creative, profile and
        // alerts filters below.
        if (plugin.getPingTracker() != null) {
            plugin.getPingTracker().handlePong(nativePlayer, event);
        }

        try {

            // Creative players, players without a profile and the global alert switch being off
            // each skip every check below.
            if (!(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            
            if (player.getGameMode() == GameMode.CREATIVE) return;
            
            PlayerData data = plugin.getProfile(player);
            if (data == null) return;
            if (!plugin.alertsEnabled) return;
            
            PacketTypeCommon packetType = event.getPacketType();
            long now = System.currentTimeMillis();
            
        
            // Killaura and bad-packets checks see each remaining packet before the per-type
            // dispatch, including window confirmations and movement packets that return early
            // below.
            KillauraCheck.handlePacket(player, data, event, plugin);
        

            BadPacketsCheck.checkBadPackets(player, data, event, plugin);
            
            // The client version is resolved once per profile; a null version or any exception
            // stores Unknown, which is non-null and so stops later lookups.
            if (data.getClientVersion() == null) {
                try {
                    com.github.retrooper.packetevents.protocol.player.ClientVersion v = event.getUser().getClientVersion();
                    data.setClientVersion(v != null ? v.name() : "Unknown");
                } catch (Throwable t) {
                    data.setClientVersion("Unknown");
                }
            }
            
         
            // Client confirmation replies are passed to receiveTransaction by window id, to be
            // paired with the ids recorded by sendTransaction in onPacketSend; nothing else
            // handles them.
            if (packetType.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation wrapper = new WrapperPlayClientWindowConfirmation(event);
                data.receiveTransaction(wrapper.getWindowId());
                return;
            }
            
            // All four movement packet variants share one path, so the timer check counts every
            // movement packet whichever fields it carries.
            if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING)
                || packetType.equals(PacketType.Play.Client.PLAYER_POSITION)
                || packetType.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                
                WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
                
                if (plugin.getBlockChecks() != null) {
                    plugin.getBlockChecks().handleFlying(player, now);
                }
                
                // Timer check
                long lastPosPacket = data.getLastFlyingTime();
                // A zero last time means no earlier movement packet was recorded for the profile,
                // so no interval exists and only the timestamps are seeded below.
                if (lastPosPacket != 0) {
                    if (plugin.getStatsTracker() != null) {
                        plugin.getStatsTracker().recordMovement(player, data, now, lastPosPacket);
                    }
                    
                    // Example: packets at 1000 ms and 1050 ms give elapsed 50, which TimerCheck
                    // receives together with the stored ping and jitter.
                    long elapsed = now - lastPosPacket;
                    
                    data.isLagging();
                    data.tickFlying();
                    TimerCheck.checkTimer(player, data, elapsed, data.getPing(), data.getJitter(), plugin);
                }
                // The timestamps and counter are updated even on the first packet, so the next
                // packet has a baseline.
                data.setLastFlyingTime(now);
                data.setLastTimerPacket(now);
                data.setFlyingCount(data.getFlyingCount() + 1);
                try {
                    // A failure reading the ground flag is ignored, leaving the previous client
                    // ground value in place.
                    data.setClientOnGround(wrapper.isOnGround());
                } catch (Exception ignored) {}
                return;
            }
            
            // ─── Animation (arm swing for CPS) ───
            else if (packetType.equals(PacketType.Play.Client.ANIMATION)) {
                // Swing time, the swung flag and block checks are updated before any exemption, so
                // they record swings even when the autoclicker check is disabled.
                data.setLastSwingTime(now);
                data.setArmSwung(true);
                if (plugin.getBlockChecks() != null) {
                    plugin.getBlockChecks().handleSwing(player, now);
                }
                // The delta is taken before the stored time is overwritten; a gap of 1000 ms or
                // more is dropped by the range filter below rather than stored as an interval.
                long lastAnimDelta = now - data.getLastAnimationTime();
                data.setLastAnimationTime(now);
                
                if (!plugin.isCheckEnabled("combat", "autoclicker")) return;
                // Swings made while digging or just after a dig action are skipped, so block
                // breaking does not count as clicking.
                if (data.isClickExempt() || data.hasRecentDigAction() || data.isDigging()) return;
                
                int cps = data.getCps();
                // Each swing above 18 CPS adds 3 to the AutoClicker buffer, so two such swings in
                // a row from zero reach 6, exceed 5 and flag, after which resetBuffer is called
                // with 2.0.
                if (cps > 18) {
                    data.increaseBuffer("AutoClicker", 3.0);
                    if (data.getBuffer("AutoClicker") > 5.0) {
                        plugin.flag(player, "AutoClicker",
                            String.format("high-cps (cps=%d)", cps), null);
                        data.resetBuffer("AutoClicker", 2.0);
                    }
                }
                
                // Only intervals from 1 to 999 ms enter the sample, so zero deltas and long pauses
                // are excluded.
                if (lastAnimDelta < 1000 && lastAnimDelta > 0) {
                    data.addClickInterval((int) lastAnimDelta);
                    
                    double variance = data.getClickVariance();
                    // Two tiers share the AutoClicker buffer: at least 12 intervals with variance
                    // below 2 add 3 and flag above 5, while at least 15 intervals with variance
                    // below 6 add 1.5 and flag above 6, so from zero the fifth hit (7.5) flags;
                    // irregular clicking decays the buffer by 0.1.
                    if (data.clickIntervals.size() >= 12 && variance < 2.0 && !data.isLagging()) {
                        data.increaseBuffer("AutoClicker", 3.0);
                        if (data.getBuffer("AutoClicker") > 5.0) {
                            plugin.flag(player, "AutoClicker",
                                String.format("blatant-consistency (var=%.3f)", variance), null);
                            data.resetBuffer("AutoClicker", 2.0);
                        }
                    } else if (data.clickIntervals.size() >= 15 && variance < 6.0 && !data.isLagging()) {
                        data.increaseBuffer("AutoClicker", 1.5);
                        if (data.getBuffer("AutoClicker") > 6.0) {
                            plugin.flag(player, "AutoClicker",
                                String.format("consistent (var=%.2f)", variance), null);
                            data.resetBuffer("AutoClicker", 3.0);
                        }
                    } else {
                        data.decreaseBuffer("AutoClicker", 0.1);
                    }
                }

                
                return;
            }
            
            // ─── Interact Entity (combat tracking) ───
            else if (packetType.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                // Any exception while parsing or looking up the target is swallowed, so that
                // attack simply skips combat tracking.
                try {
                    WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
                    if (plugin.getBlockChecks() != null) {
                        plugin.getBlockChecks().handleInteract(player, now);
                    }
                    // Only attacks are processed; interact actions go straight to the return
                    // below.
                    if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        int targetEntityId = wrapper.getEntityId();
                        data.setLastTargetId(targetEntityId);
                        
                        // Prefer the server-tracked position, fall back to the live entity location
                        Entity targetEntity = null;
                        Location targetSnapshot = null;
                        TimedLocation serverTracked = data.getTrackedLocation(targetEntityId);
                        // The tracked position is used only when hasValidTracking also accepts it;
                        // otherwise the live entity's current location fills in.
                        if (serverTracked != null && data.hasValidTracking(targetEntityId)) {
                            targetSnapshot = serverTracked.toLocation(player.getWorld());
                        }
                        
                        // Linear scan over all entities in the player's world, stopping at the
                        // first whose id matches the attacked id.
                        for (Entity e : player.getWorld().getEntities()) {
                            if (e.getEntityId() != targetEntityId) continue;
                            targetEntity = e;
                            if (targetSnapshot == null) targetSnapshot = e.getLocation();
                            break;
                        }

                        // An existing tracked entry is written back unchanged; only when none
                        // exists is one created from the snapshot, seeding tracking for entities
                        // no movement packet has reported yet.
                        if (serverTracked != null) {
                            data.setTrackedLocation(targetEntityId, serverTracked);
                        } else if (targetSnapshot != null) {
                            data.updateTrackedLocation(targetEntityId,
                                targetSnapshot.getX(),
                                targetSnapshot.getY(),
                                targetSnapshot.getZ(),
                                targetSnapshot.getYaw(),
                                targetSnapshot.getPitch());
                        }

                        // Copied into final locals so the scheduled lambda can capture them.
                        final Entity finalTarget = targetEntity;
                        final Location finalTargetSnapshot = targetSnapshot;
                        // The check registry and stats run on the main server thread through the
                        // Bukkit scheduler. The task re-checks that the player is online and the
                        // target is valid, since either can change before it runs. Attacks whose
                        // id matched no world entity never reach checkPacketAim.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            if (!player.isOnline()) return;
                            if (finalTarget == null || !finalTarget.isValid()) return;
                            // Stats: record attack
                            if (plugin.getStatsTracker() != null) {
                                // now is the packet arrival time, not the time the task runs, so
                                // the attack is stamped with when it was received.
                                plugin.getStatsTracker().recordAttack(player, data, now, data.getLastAttackTime());
                            }
                            plugin.getCombatCheck().checkPacketAim(player, finalTarget, finalTargetSnapshot);
                        });
                    }
                } catch (Exception ignored) {}
                return;
            }
            
            // ─── Block Placement ───
            else if (packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                if (plugin.getBlockChecks() != null) {
                    plugin.getBlockChecks().handlePlace(player, now);
                }
                // Either hand holding a usable item marks the player as using one; Material names
                // are matched by substring, so BOW also covers CROSSBOW and POTION covers every
                // potion variant.
                org.bukkit.inventory.ItemStack mainHand = player.getInventory().getItemInMainHand();
                org.bukkit.inventory.ItemStack offHand = player.getInventory().getItemInOffHand();
                boolean valid = false;
                if (mainHand != null) {
                    Material type = mainHand.getType();
                    String name = type.name();
                    if (type.isEdible() || name.contains("SHIELD") || name.contains("BOW") ||
                        name.contains("TRIDENT") || name.contains("POTION") ||
                        name.contains("DRINK") || name.contains("STEW")) {
                        valid = true;
                    }
                }
                if (offHand != null) {
                    Material type = offHand.getType();
                    String name = type.name();
                    if (type.isEdible() || name.contains("SHIELD") || name.contains("BOW") ||
                        name.contains("TRIDENT") || name.contains("POTION") ||
                        name.contains("DRINK") || name.contains("STEW")) {
                        valid = true;
                    }
                }
                // A placement with no usable item leaves the using-item flag as it was instead of
                // clearing it.
                if (!valid) return;
                data.setUsingItem(true);
                return;
            }
            
            // ─── Player Digging (eating/block breaking) ───
            else if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
                DiggingAction action = digging.getAction();
                // Releasing the use button or dropping an item ends item use.
                if (action == DiggingAction.RELEASE_USE_ITEM || action == DiggingAction.DROP_ITEM
                    || action == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                }
                // Only start, cancel and finish of digging reach the dig markers; every other
                // digging action returns here.
                if (action != DiggingAction.START_DIGGING && action != DiggingAction.CANCELLED_DIGGING && action != DiggingAction.FINISHED_DIGGING) return;
                data.markDigAction();
                if (action == DiggingAction.START_DIGGING) {
                    data.markDigStart();
                    // Block coordinates become a Location at the block's integer corner in the
                    // player's current world.
                    Location target = new Location(player.getWorld(),
                        digging.getBlockPosition().getX(),
                        digging.getBlockPosition().getY(),
                        digging.getBlockPosition().getZ());
                    data.setDigLocation(target);
                }
                return;
            }
            
            // ─── Client Status (inventory open achievement) ───
            else if (packetType.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    WrapperPlayClientClientStatus wrapper = new WrapperPlayClientClientStatus(event);
                    // Only the open-inventory status action marks the inventory open; other client
                    // status actions change nothing.
                    if (wrapper.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                    }
                } catch (Exception ignored) {}
                return;
            }
            
            // ─── Click Window (GuiMove) ───
            else if (packetType.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                // A window click shows an inventory is open, so the flag is set even if no open
                // status packet was seen.
                data.setInventoryOpen(true);
                double lastClickMoveSpeed = data.getLastMoveSpeed();
                if (plugin.isCheckEnabled("movement", "guimove") && !data.isMoveExempt()) {
                    int movesSinceClick = data.getMovesSinceClick();
                    // Clicks made while the player keeps moving count: more than 10 moves since
                    // the last click, more than 25 ticks since join and a last move speed above
                    // 0.22; each adds 2, so the fifth such click in a row (10) exceeds 8 and
                    // flags.
                    if (movesSinceClick > 10 && data.getTicksSinceJoin() > 25 && lastClickMoveSpeed > 0.22) {
                        data.increaseBuffer("GuiMove", 2.0);
                        if (data.getBuffer("GuiMove") > 8.0) {
                            plugin.flag(player, "GuiMove", String.format("click-move (spd=%.2f)", lastClickMoveSpeed), null);
                            data.resetBuffer("GuiMove", 5.0);
                        }
                    }
                }
                return;
            }
            
            else if (packetType.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
                return;
            }

            else if (packetType.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                // Switching hotbar slot ends any item use and records when the switch happened.
                data.setUsingItem(false);
                data.setLastSlotChange(now);
                return;
            }
        
        } catch (Throwable t) {
            // Any error in the receive path is passed to reportCriticalError tagged
            // PacketEvents_Receive instead of propagating to PacketEvents.
            plugin.reportCriticalError(t, "PacketEvents_Receive");
        }
    }
    
    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {

            
            // While alerts are off or the player is bypassing, outgoing packets update nothing, so
            // tracked entity positions, transactions and velocity go stale for that player.
            if (!plugin.alertsEnabled) return;
            if (!(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            if (plugin.isBypassing(player)) return;
            PlayerData data = plugin.getProfile(player);
            if (data == null) return;

            if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                WrapperPlayServerWindowConfirmation wrapper = new WrapperPlayServerWindowConfirmation(event);
                // Records the id of each confirmation sent, for receiveTransaction in
                // onPacketReceive to match against the client's reply.
                data.sendTransaction(wrapper.getWindowId());
                return;
            }

            // Registration payloads hold channel names separated by null characters; only names
            // starting with minecraft: or bungeecord: or equal to REGISTER are kept, in order, and
            // written back into the outgoing packet, so example:chan then minecraft:brand becomes
            // just minecraft:brand.
            if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage wrapper = new WrapperPlayServerPluginMessage(event);
                String channel = wrapper.getChannelName();
                if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
                    byte[] payload = wrapper.getData();
                    if (payload != null) {
                        String decoded = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
                        StringBuilder filtered = new StringBuilder();
                        for (String part : decoded.split("\0")) {
                            if (part.startsWith("minecraft:") || part.startsWith("bungeecord:") || part.equals("REGISTER")) {
                                // The separator goes only between kept names, so the result has no
                                // leading or trailing separator.
                                if (filtered.length() > 0) filtered.append("\0");
                                filtered.append(part);
                            }
                        }
                        wrapper.setData(filtered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
            }

            
            // Teleports carry absolute position and rotation and overwrite the tracked entry for
            // any entity id, creating one if none existed.
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport wrapper = new WrapperPlayServerEntityTeleport(event);
                data.updateTrackedLocation(wrapper.getEntityId(),
                    wrapper.getPosition().getX(),
                    wrapper.getPosition().getY(),
                    wrapper.getPosition().getZ(),
                    wrapper.getYaw(),
                    wrapper.getPitch());
                return;
            }

            // Relative moves add the packet deltas to the last tracked position, for example x
            // 10.0 plus delta 0.25 gives 10.25; entities with no tracked entry are ignored until a
            // teleport or an attack seeds one.
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                WrapperPlayServerEntityRelativeMove wrapper = new WrapperPlayServerEntityRelativeMove(event);
                TimedLocation last = data.getTrackedLocation(wrapper.getEntityId());
                int entityId = wrapper.getEntityId();
                if (last != null) {
                    data.updateTrackedPosition(entityId,
                        last.getX() + wrapper.getDeltaX(),
                        last.getY() + wrapper.getDeltaY(),
                        last.getZ() + wrapper.getDeltaZ());
                }
                return;
            }

            // Same delta arithmetic as the plain relative move, but the packet's new yaw and pitch
            // also replace the tracked rotation.
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation wrapper = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                TimedLocation last = data.getTrackedLocation(wrapper.getEntityId());
                int entityId = wrapper.getEntityId();
                if (last != null) {
                    data.updateTrackedLocation(entityId,
                        last.getX() + wrapper.getDeltaX(),
                        last.getY() + wrapper.getDeltaY(),
                        last.getZ() + wrapper.getDeltaZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch());
                }
                return;
            }

            // Rotation is written straight into the stored TimedLocation object rather than
            // through an update method on PlayerData.
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                WrapperPlayServerEntityRotation wrapper = new WrapperPlayServerEntityRotation(event);
                TimedLocation last = data.getTrackedLocation(wrapper.getEntityId());
                if (last != null) {
                    last.setYaw(wrapper.getYaw());
                    last.setPitch(wrapper.getPitch());
                }
                return;
            }
            
            // Velocity
            if (!event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) return;
            WrapperPlayServerEntityVelocity wrapper = new WrapperPlayServerEntityVelocity(event);
            // Only velocity sent for this player's own entity is stored, converted into a Bukkit
            // vector.
            if (wrapper.getEntityId() == player.getEntityId()) {
                com.github.retrooper.packetevents.util.Vector3d vec = wrapper.getVelocity();
                data.setLastVelocity(new org.bukkit.util.Vector(vec.getX(), vec.getY(), vec.getZ()));
            }
            return;
            
        } catch (Throwable t) {
        }
    }
    
    /**
     * Euclid's algorithm by recursion: gcd(12, 8) calls gcd(8, 4), then gcd(4, 0), which returns
     * 4; when b is zero, a is returned unchanged.
     */
    private long gcd(long a, long b) {
        if (b == 0) return a;
        return gcd(b, a % b);
    }
}
