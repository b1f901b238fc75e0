package com.alpha.alphaac;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.potion.PotionEffect;
import unnamed.ClientDetector;
import unnamed.CombatCheckRunner;
import unnamed.MotionPredictor;
import unnamed.PlayerData;
import unnamed.TimedLocation;

public class Main extends JavaPlugin implements Listener, PluginMessageListener {
	public static final String VERSION = "0.40.10";
	public static final String BUILD_DATE = "2026-04-29";

	private File configFile;
	private final List<String> pendingAlerts = new ArrayList<>();
	private final Map<UUID, Long> lastActionTimes = new ConcurrentHashMap<>();

	@EventHandler(priority = EventPriority.LOWEST)
	public void onTabCompleteHider(TabCompleteEvent e) {
		if (!alertsEnabled)
			return;
		if (!(e.getSender() instanceof Player))
			return;
		Player player = (Player) e.getSender();
		if (isStaff(player))
			return;

		String buffer = e.getBuffer() == null ? "" : e.getBuffer().toLowerCase().trim();

		List<String> pluginNames = new ArrayList<>();
		for (Plugin p : new ArrayList<>(Arrays.asList(Bukkit.getPluginManager().getPlugins())))
			pluginNames.add(p.getName().toLowerCase());

		boolean isProbingTab = buffer.equals("/") || buffer.isEmpty();

		if (isProbingTab) {
			e.setCompletions(new ArrayList<>());
			return;
		}

		List<String> completions = new ArrayList<>(e.getCompletions());

		completions.removeIf(c -> pluginNames.contains(c.toLowerCase()));

		completions.removeIf(c -> c.contains(":") && !c.toLowerCase().startsWith("minecraft:"));

		boolean isProbingHiddenCmd = hiddenCommands
				.stream()
				.anyMatch(h -> buffer.startsWith("/" + h)
						|| buffer.equals("/" + h));

		boolean isProbing = completions.stream().anyMatch(c -> KNOWN_ANTICHEAT_NAMES.stream()
						.anyMatch(kw -> c.toLowerCase().contains(kw)))
				|| isProbingHiddenCmd;

		if (isProbing) {
			long now = System.currentTimeMillis();
			Long lastTime = lastActionTimes.get(player.getUniqueId());

			// Alert staff at most once every 10 seconds per player
			if (lastTime == null || now - lastTime > 10000) {
				lastActionTimes.put(player.getUniqueId(), now);
				sendProbeAlert(player, e.getBuffer());
			}
		}

		completions.removeIf(c -> KNOWN_ANTICHEAT_NAMES.stream()
				.anyMatch(kw -> c.toLowerCase().contains(kw)));
		completions.removeIf(c -> hiddenCommands.contains(c.toLowerCase()));
		e.setCompletions(completions);
	}

	private static final Set<String> hiddenCommands = new HashSet<>(Arrays.asList(
			"plugins", "pl", "bukkit:plugins", "bukkit:pl",
			"about", "bukkit:about",
			"version", "ver", "bukkit:version", "bukkit:ver",
			"?", "bukkit:?",
			"server", "cplugins", ".server",
			"help", "bukkit:help"));

	private static final List<String> KNOWN_ANTICHEAT_NAMES = Arrays.asList(
			"vulcan", "polar", "ncp", "matrix", "grim",
			"watchdog", "aac", "alphaac", "spark", "essentials");

	@EventHandler(priority = EventPriority.LOWEST)
	public void onCommandSendHider(PlayerCommandSendEvent e) {
		if (!alertsEnabled)
			return;
		if (isStaff(e.getPlayer()))
			return;

		List<String> pluginNames = new ArrayList<>();
		for (Plugin p : new ArrayList<>(Arrays.asList(Bukkit.getPluginManager().getPlugins())))
			pluginNames.add(p.getName().toLowerCase());

		e.getCommands().removeIf(cmd -> {
			String lower = cmd.toLowerCase();

			if (lower.contains(":") && !lower.startsWith("minecraft:"))
				return true;
			if (pluginNames.contains(lower))
				return true;

			for (String kw : KNOWN_ANTICHEAT_NAMES) {
				if (lower.contains(kw))
					return true;
			}

			for (String hid : hiddenCommands) {
				if (lower.equals(hid))
					return true;
			}

			return false;
		});
	}

	private void sendProbeAlert(Player prober, String buffer) {
		String bStr = buffer != null ? buffer : "(tab)";
		String alertText = getGradientPrefix()
				+ " \u00a78\u00bb \u00a78[\u00a7d\u00a7lPLUGIN HIDER\u00a78] \u00a7f"
				+ prober.getName() + " \u00a77tried to probe server plugins \u00a78(\u00a7e" + bStr + "\u00a78)!";

		for (Player staff : Bukkit.getOnlinePlayers()) {
			if (staff.isOp() || staff.hasPermission("alphaac.alerts") || staff.hasPermission("alphaac.admin")) {
				staff.sendMessage(alertText);
			}
		}
		getLogger().warning("[AlphaAC] [PluginHider] " + prober.getName() + " tried to probe plugins: " + bStr);
	}

	private CombatCheckRunner checkManager;
	private MotionPredictor alertManager3;
	private ClientDetector banManager;

	public CombatCheckRunner getCheckManager() {
		return checkManager;
	}

	public MotionPredictor getAlertManager() {
		return alertManager3;
	}

	public ClientDetector getBanManager() {
		return banManager;
	}

	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class PacketHandler extends PacketListenerCommon implements PacketListener, Runnable {
		private final Main plugin;

		public PacketHandler(Main plugin) {
			this.plugin = plugin;
		}

		@Override
		public void run() {
			PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
			plugin.getLogger().info("[AlphaAC] PacketEvents engine started.");
		}

		public void unregister() {
			try {
				PacketEvents.getAPI().getEventManager().unregisterListener(this);
			} catch (Throwable ignored) {
			}
		}

		@Override
		public void onPacketReceive(PacketReceiveEvent event) {
			try {
				if (!(event.getPlayer() instanceof Player))
					return;
				Player player = (Player) event.getPlayer();
				if (player.getGameMode() == GameMode.CREATIVE)
					return;
				PlayerData data = plugin.getProfile(player);
				if (data == null)
					return;
				if (!plugin.isAlertsEnabled())
					return;

				PacketTypeCommon type = event.getPacketType();
				long now = System.currentTimeMillis();

				if (type.equals(PacketType.Play.Client.PLAYER_FLYING) ||
						type.equals(PacketType.Play.Client.PLAYER_POSITION) ||
						type.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
						type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {

					long lastTime = data.getLastFlyingTime();
					if (lastTime != 0L) {
						long delta = now - lastTime;
						boolean velocityGrace = data.isInGracePeriod();
						data.tickMovement();
						int ping = data.getPing();
						double jitter = data.getJitter();

						if (plugin.isCheckEnabled("movement", "timer")) {
							if (delta <= 200 && !data.isExempt()) {
								// Movement packets are expected every 50 ms; packets arriving
								// faster than the tolerance build up the timer balance
								float expectedMs = 50.0f;
								float flyOrSprint = velocityGrace ? 25.0f : 12.0f;
								float pingTolerance = (float) (ping * 0.1);
								float jitterTolerance = (float) (jitter * 1.0);
								float dynamicTolerance = flyOrSprint + pingTolerance + jitterTolerance;

								float fastBy = expectedMs - (float) delta;

								if (fastBy > dynamicTolerance && !velocityGrace && ping < 250) {
									data.addTimerBalance(fastBy);

									if (data.getTimerBalance() > 110.0f) {
										data.addBuffer("Timer", 1.0);
										if (data.getBuffer("Timer") > 18.0) {
											plugin.flag(player, "Timer",
													String.format("acc=%.1f delta=%dms ping=%d var=%.1f",
															data.getTimerBalance(), delta, ping, jitter),
													null);
											data.resetBuffer("Timer", 10.0);
										}
										data.setTimerBalance(150.0f);
									}
								} else {
									data.addTimerBalance(-Math.abs(fastBy) * 0.8f);
									if (data.getTimerBalance() < 0.0f)
										data.setTimerBalance(0.0f);
									data.decayBuffer("Timer", 0.6);
								}
							} else {
								data.addTimerBalance(-20.0f);
								if (data.getTimerBalance() < 0.0f)
									data.setTimerBalance(0.0f);
								data.decayBuffer("Timer", 0.6);
							}
						}
					}

					data.setLastFlyingTime(now);
					data.setLastPacketTime(now);
					data.setPacketCount(data.getPacketCount() + 1);
					try {
						data.setClientOnGround(new WrapperPlayClientPlayerFlying(event).isOnGround());
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.ANIMATION)) {
					data.recordSwing();

					long delta = now - data.getLastSwingTime();
					data.setLastSwingTime(now);

					if (!plugin.isCheckEnabled("combat", "autoclicker"))
						return;
					if (data.isExempt() || data.isPlacing() || data.isDigging())
						return;

					int cps = data.getCps();
					if (cps > 18) {
						data.addBuffer("AutoClicker", 3.0);
						if (data.getBuffer("AutoClicker") > 5.0) {
							plugin.flag(player, "AutoClicker", String.format("high-cps (cps=%d)", cps), null);
							data.resetBuffer("AutoClicker", 2.0);
						}
					}

					if (delta < 1000 && delta > 0) {
						data.addClickInterval((int) delta);
						double variance = data.getClickVariance();

						if (cps < 5) {
							data.decayBuffer("AutoClicker", 0.2);
							return;
						}

						if (data.clickIntervals.size() >= 12 && variance < 2.0 && !data.isInGracePeriod() && cps >= 10) {
							data.addBuffer("AutoClicker", 3.0);
							if (data.getBuffer("AutoClicker") > 5.0) {
								plugin.flag(player, "AutoClicker",
										String.format("blatant-consistency (var=%.3f)", variance), null);
								data.resetBuffer("AutoClicker", 2.0);
							}
						} else if (data.clickIntervals.size() >= 15 && variance < 6.0 && !data.isInGracePeriod() && cps >= 8) {
							data.addBuffer("AutoClicker", 1.5);
							if (data.getBuffer("AutoClicker") > 6.0) {
								plugin.flag(player, "AutoClicker",
										String.format("consistent (var=%.2f)", variance), null);
								data.resetBuffer("AutoClicker", 3.0);
							}
						} else {
							data.decayBuffer("AutoClicker", 0.1);
						}
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
					try {
						WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
						if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
							data.setLastAttackTime(now);
							final int eid = wrapper.getEntityId();
							data.setLastTargetId(eid);
							// Entity lookup has to run on the main thread
							plugin.getServer().getScheduler().runTask(plugin, () -> {
								if (!player.isOnline())
									return;
								for (org.bukkit.entity.Entity e : player.getWorld().getEntities()) {
									if (e.getEntityId() == eid) {
										org.bukkit.Location loc = e.getLocation();
										data.putTargetLocation(eid,
												new TimedLocation(eid, loc.getX(), loc.getY(), loc.getZ(),
														loc.getYaw(), loc.getPitch()));
										plugin.getCheckRegistry().checkAttackAt(player, e);
										break;
									}
								}
							});
						}
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
					ItemStack hand = player.getInventory().getItemInMainHand();
					ItemStack offhand = player.getInventory().getItemInOffHand();

					boolean usingConsumable = false;
					if (hand != null) {
						Material mat = hand.getType();
						String name = mat.name();
						usingConsumable = mat.isEdible()
								|| name.contains("SHIELD")
								|| name.contains("BOW")
								|| name.contains("TRIDENT")
								|| name.contains("POTION") || name.contains("DRINK") || name.contains("STEW");
					}
					if (offhand != null) {
						Material mat = offhand.getType();
						String name = mat.name();
						usingConsumable = usingConsumable || mat.isEdible()
								|| name.contains("SHIELD")
								|| name.contains("BOW")
								|| name.contains("TRIDENT")
								|| name.contains("POTION") || name.contains("DRINK") || name.contains("STEW");
					}

					if (usingConsumable)
						data.setUsingItem(true);
					return;
				}

				if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
					WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
					com.github.retrooper.packetevents.protocol.player.DiggingAction action = wrapper.getAction();

					if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.RELEASE_USE_ITEM ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM_STACK) {
						data.setUsingItem(false);
					}

					if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING ||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.CANCELLED_DIGGING
							||
							action == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {
						data.onDigAction();
						if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING)
							data.onStartDigging();
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLIENT_STATUS)) {
					try {
						WrapperPlayClientClientStatus status = new WrapperPlayClientClientStatus(event);
						if (status.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
							data.setInventoryOpen(true);
						}
					} catch (Exception ignored) {
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
					data.setInventoryOpen(true);
					double speed = data.getHorizontalSpeed();

					if (plugin.isCheckEnabled("movement", "guimove")) {
						if (!data.isMovementExempt() && data.getInventoryOpenTicks() > 10 && data.getMoveTicks() > 25 && speed > 0.22) {
							data.addBuffer("GuiMove", 2.0);
							if (data.getBuffer("GuiMove") > 8.0) {
								plugin.flag(player, "GuiMove", String.format("click-move (spd=%.2f)", speed), null);
								data.resetBuffer("GuiMove", 5.0);
							}
						}
					}
					return;
				}

				if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
					data.setInventoryOpen(false);
					return;
				}

				if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
					data.setUsingItem(false);
					data.setLastSlotChangeTime(now);
					return;
				}

			} catch (Throwable err) {
				plugin.reportCriticalError(err, "PacketEvents_Receive");
			}
		}

		@Override
		public void onPacketSend(PacketSendEvent event) {
			try {
				if (!plugin.isAlertsEnabled())
					return;
				if (!(event.getPlayer() instanceof Player))
					return;
				Player player = (Player) event.getPlayer();
				if (plugin.isStaff(player))
					return;

				PacketTypeCommon type = event.getPacketType();

				if (type.equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
					WrapperPlayServerPluginMessage wrapper = new WrapperPlayServerPluginMessage(event);
					String channel = wrapper.getChannelName();

					// Keep only vanilla and bungeecord channels in the REGISTER list so installed plugins stay hidden
					if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
						byte[] data = wrapper.getData();
						if (data != null) {
							String payload = new String(data, java.nio.charset.StandardCharsets.UTF_8);
							String[] entries = payload.split("\u0000");
							StringBuilder filtered = new StringBuilder();
							for (String entry : entries) {
								if (entry.startsWith("minecraft:") || entry.startsWith("bungeecord:")
										|| entry.equals("REGISTER")) {
									if (filtered.length() > 0)
										filtered.append("\u0000");
									filtered.append(entry);
								}
							}
							wrapper.setData(filtered.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
						}
					}
				}

			} catch (Throwable ignored) {
			}
		}

		private long gcd(long a, long b) {
			return b == 0 ? a : gcd(b, a % b);
		}
	}

	public boolean alertsEnabled = true;
	private boolean initialized = false;
	public static final String ANTI_LAG_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fAnti-Lag Manager";
	public static final String IGNORE_ALERTS_TITLE = "\u00a7d\u00a7lIGNORE ALERTS";
	public static final String BAN_HAMMER_TITLE = "\u00a7c\u00a7lAlphaAC \u00a78- \u00a7fBan Hammer Settings";
	public static final String AUDIT_LOGS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fAudit Logs";
	public static final String PLAYER_LIST_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPlayer List";
	public static final String SYSTEM_STATS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fSystem Stats";
	public static final String PUNISHMENT_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPunishment";
	public static final String COMBAT_ADVANCED_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fCombat Advanced";
	public static final String MOVEMENT_CHECKS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fMovement Checks";
	public static final String BLOCK_CHECKS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fBlock Checks";
	public static final String PUNISHED_PLAYERS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fPunished Players";
	public static final String SAVED_LOGS_TITLE = "\u00a7b\u00a7lAlphaAC \u00a78- \u00a7fSaved Logs";

	public static class PlayerSnapshot {
		public ItemStack[] contents;
		public ItemStack[] armor;
		public ItemStack[] extraContents;
		public Collection<PotionEffect> potionEffects;
		public double health;
		public int foodLevel;
		public GameMode gameMode;
		public World world;
		public long savedAt;
	}

	public final Map<String, PlayerSnapshot> playerSnapshots = new HashMap<>();

	private final Set<UUID> awaitingBanReason = new HashSet<>();
	public final Map<UUID, Long> lastActionTimes2 = new ConcurrentHashMap<>();

	private static volatile int integrityKey = -1639084182;
	private static volatile int keyE = 1251795825;
	private static volatile int keyF = 760975108;
	private static volatile int keyG = -773655644;
	private static volatile int counter = 0;
}
