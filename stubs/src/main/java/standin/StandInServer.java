// Stand-in host (stubs/): the stand-in server. Loads the plug-in, ticks 20 times a second, carries out the console
// lines of STANDIN.md one per tick, and prints everything through print(). Also the in-process API for tests.
package standin;

import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Unlike a Bukkit server, which gets each player's actions as packets from a network client, this
 * host reads text lines and turns each one straight into the events named in the handling method,
 * after ClientPackets has had the first chance to take it.
 */
public final class StandInServer {
    private static final StringBuffer capture = new StringBuffer();
    private static volatile boolean capturing = true;
    private static final List<String> PLAYER_ACTIONS = Arrays.asList("say", "brand", "move", "look", "swing", "attack", "break",
            "place", "interact", "click", "close", "hold", "eat", "sneak", "sprint", "drop", "give", "gamemode", "effect", "tp", "tab",
            "leavebed", "shoot", "glide", "ride");

    private final Server server = new Server();
    private final World world = server.getWorlds().get(0);
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final LinkedBlockingQueue<Line> lines = new LinkedBlockingQueue<>();
    private final Map<Player, ItemStack> cursors = new HashMap<>();
    private final Map<String, Inventory> chests = new HashMap<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private JavaPlugin plugin;
    private int waitTicks;
    private Line waiting;

    private static volatile StandInServer current;

    private static final class Line {
        final String text;
        final CountDownLatch done = new CountDownLatch(1);

        Line(String text) {
            this.text = text;
        }
    }

    private StandInServer() {
        Bukkit.setServer(server);
        current = this;
    }

    // ---------------------------------------------------------------- output

    // All output goes through here: standard output plus (for tests) the capture that run() returns.
    public static void print(String line) {
        synchronized (capture) {
            System.out.println(line);
            if (capturing) capture.append(line).append('\n');
        }
    }

    // [NAME teleported to X Y Z]: the player was put there (a teleport, or set back by a cancelled move).
    public static void printTeleported(Player p, Location to) {
        print("[" + p.getName() + " teleported to " + coord(to.getX()) + " " + coord(to.getY()) + " " + coord(to.getZ()) + "]");
    }

    public static void printException(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        synchronized (capture) {
            print("[SEVERE] " + message);
            for (String l : trace.toString().split("\\R")) print(l);
        }
    }

    // A plug-in's logger: prints "[LEVEL] message".
    public static Logger newLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public void publish(LogRecord record) {
                if (record.getThrown() != null) printException(formatter.formatMessage(record), record.getThrown());
                else print("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    // ---------------------------------------------------------------- entry points

    // java -cp "stubs/target/alphaac-standin.jar:stubs/target/lib/*" standin.StandInServer target/AlphaAC.jar < lines
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.StandInServer <plug-in jar or classes dir>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        capturing = false;
        StandInServer s = start(new File(args[0]), new File("."));
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) s.lines.add(new Line(l));
            } catch (Exception ignored) {
            }
            s.lines.add(new Line("stop"));
        }, "Console reader");
        input.setDaemon(true);
        input.start();
        s.thread.join();
        System.exit(0);
    }

    // Starts the server thread, loads the plug-in (plugins/<name> under workDir) and enables it.
    public static StandInServer start(File pluginJarOrClassesDir, File workDir) {
        StandInServer s = new StandInServer();
        s.thread.start();
        Throwable[] failure = new Throwable[1];
        CountDownLatch loaded = new CountDownLatch(1);
        s.server.runOnServerThread(() -> {
            try {
                s.plugin = s.loader.loadPlugin(pluginJarOrClassesDir, workDir);
                print("[INFO] Loading " + s.plugin.getName() + " v" + s.plugin.getDescription().getVersion());
                s.plugin.onLoad();
                s.loader.enablePlugin(s.plugin);
                print("[INFO] Done! For help, type \"help\"");
            } catch (Throwable t) {
                failure[0] = t;
                s.running = false;
            } finally {
                loaded.countDown();
            }
        });
        await(loaded);
        if (failure[0] != null) {
            printException("Could not load '" + pluginJarOrClassesDir + "'", failure[0]);
            throw new IllegalStateException("Could not load " + pluginJarOrClassesDir, failure[0]);
        }
        return s;
    }

    // Carries out the lines, one per tick, on the server thread; returns what was printed meanwhile.
    public String run(String... texts) {
        int from = capture.length();
        Line last = null;
        for (String t : texts) {
            last = new Line(t);
            lines.add(last);
        }
        try {
            while (last != null && !last.done.await(100, TimeUnit.MILLISECONDS) && thread.isAlive()) {
                // the server thread is still carrying out the lines
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return capture.substring(from);
    }

    // Disables the plug-in and ends the server thread.
    public void stop() {
        if (thread.isAlive()) {
            lines.add(new Line("stop"));
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- the server thread

    private void loop() {
        server.setPrimaryThread(Thread.currentThread());
        long next = System.nanoTime();
        while (running) {
            try {
                tick();
            } catch (Throwable t) {
                printException("Exception ticking the server", t);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -1_000_000_000L) next = System.nanoTime();
        }
        server.getScheduler().shutdown();
        for (Line l; (l = lines.poll()) != null; ) l.done.countDown();
        if (waiting != null) waiting.done.countDown();
    }

    // One tick: work handed to the server thread, the clients' answers, due tasks, then the next console line.
    private void tick() {
        server.runServerThreadWork();
        ClientPackets.tick();
        server.getScheduler().tick();
        if (waitTicks > 0) {
            if (--waitTicks == 0) waiting.done.countDown();
            return;
        }
        for (Line line; running && (line = lines.poll()) != null; ) {
            String text = line.text.stripLeading();
            if (text.isBlank() || text.startsWith("#")) {
                line.done.countDown();
                continue;
            }
            try {
                carryOut(line, text.startsWith("+") ? text.substring(1).stripLeading() : text);
            } catch (Exception e) {
                print("[WARNING] Cannot carry out \"" + text + "\": " + e);
            }
            if (waiting != line) line.done.countDown();
            // A next line starting with "+" is carried out in this same tick (several packets in one tick).
            Line next = lines.peek();
            if (waiting == line || next == null || !next.text.stripLeading().startsWith("+")) break;
        }
    }

    private void carryOut(Line line, String text) {
        String[] t = text.strip().split("\\s+");
        switch (t[0].toLowerCase(Locale.ROOT)) {
            case "join":
                join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
                return;
            case "quit":
                Player leaving = online(t[1]);
                // Quitting only removes the player here; a Bukkit server also fires
                // PlayerQuitEvent and broadcasts a quit message.
                server.removePlayer(leaving);
                cursors.remove(leaving);
                return;
            case "spawn":
                spawn(EntityType.valueOf(t[1].toUpperCase(Locale.ROOT)), new Location(world, d(t[2]), d(t[3]), d(t[4])));
                return;
            case "setblock":
                world.setType(i(t[1]), i(t[2]), i(t[3]), material(t[4]));
                return;
            case "redstone":
                redstone(i(t[1]), i(t[2]), i(t[3]), i(t[4]), t.length > 5 ? i(t[5]) : 1);
                return;
            case "explode":
                explode(Arrays.copyOfRange(t, 1, t.length));
                return;
            case "hopper":
                hopper(i(t[1]), i(t[2]), i(t[3]), t.length > 4 ? i(t[4]) : 1);
                return;
            case "tick":
                int n = t.length > 1 ? i(t[1]) : 1;
                if (n > 1) {
                    waitTicks = n - 1;
                    waiting = line;
                }
                return;
            case "stop":
                // Stopping disables the plug-in and ends the loop, but unlike a Bukkit server it
                // neither kicks the online players nor fires PlayerQuitEvent for them.
                if (plugin != null) loader.disablePlugin(plugin);
                running = false;
                return;
            case "reload":
                // A Bukkit reload drops the plug-ins and loads them again, calling onLoad on new
                // instances; here the same plug-in object is only disabled and enabled again, so
                // onLoad is not called and the plug-in's own object is reused.
                loader.disablePlugin(plugin);
                loader.enablePlugin(plugin);
                return;
            default:
        }
        Player p = server.getPlayerExact(t[0]);
        if (p != null && t.length > 1 && (t[1].startsWith("/") || PLAYER_ACTIONS.contains(t[1].toLowerCase(Locale.ROOT)))) {
            playerLine(p, t, text.substring(t[0].length()).stripLeading());
        } else {
            server.dispatchCommand(server.getConsoleSender(), text.startsWith("/") ? text.substring(1).strip() : text.strip());
        }
    }

    // A line "NAME ...": what the player's client does. rest = the line after the name (a tab buffer keeps its trailing spaces).
    private void playerLine(Player p, String[] t, String rest) {
        if (rest.startsWith("/")) {
            command(p, rest.strip());
            return;
        }
        String buffer = rest.substring(t[1].length()).replaceFirst("^\\s", "");
        String after = buffer.strip();
        switch (t[1].toLowerCase(Locale.ROOT)) {
            case "say":
                say(p, after);
                break;
            case "brand":
                byte[] text = after.getBytes(StandardCharsets.UTF_8);
                byte[] data = new byte[text.length + 5];
                int len = 0;
                for (int v = text.length; ; v >>>= 7) {
                    if ((v & ~0x7F) == 0) {
                        data[len++] = (byte) v;
                        break;
                    }
                    data[len++] = (byte) ((v & 0x7F) | 0x80);
                }
                System.arraycopy(text, 0, data, len, text.length);
                data = Arrays.copyOf(data, len + text.length);
                if (!ClientPackets.pluginMessage(p, "minecraft:brand", data)) {
                    server.getMessenger().dispatchIncomingMessage(p, "minecraft:brand", data);
                }
                break;
            case "move": {
                Location to = p.getLocation();
                to.setX(d(t[2]));
                to.setY(d(t[3]));
                to.setZ(d(t[4]));
                boolean rot = t.length > 6 && !isGroundWord(t[5]);
                if (rot) {
                    to.setYaw((float) d(t[5]));
                    to.setPitch((float) d(t[6]));
                }
                String g = t[t.length - 1].toLowerCase(Locale.ROOT);
                boolean ground = isGroundWord(g) ? g.equals("ground") : standsOnSolid(to);
                move(p, true, rot, to, ground);
                break;
            }
            case "look": {
                Location to = p.getLocation();
                to.setYaw((float) d(t[2]));
                to.setPitch((float) d(t[3]));
                move(p, false, true, to, p.isOnGround());
                break;
            }
            case "swing":
                if (ClientPackets.animation(p)) break;
                PlayerAnimationEvent swing = new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING);
                call(swing);
                if (!swing.isCancelled()) p.swingMainHand();
                break;
            case "attack":
                attack(p, t[2], t.length > 3 ? d(t[3]) : 1.0);
                break;
            case "break":
                breakBlock(p, i(t[2]), i(t[3]), i(t[4]));
                break;
            case "place":
                place(p, i(t[2]), i(t[3]), i(t[4]), material(t[5]));
                break;
            case "interact": {
                ItemStack hand = p.getInventory().getItemInMainHand();
                ItemStack item = hand.getType() == Material.AIR ? null : hand;
                if (t.length > 4) {
                    PlayerInteractEvent use = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, world.getBlockAt(i(t[2]), i(t[3]), i(t[4])));
                    call(use);
                    // A chest block opens its chest (contents kept per block while the server runs).
                    if (!use.isCancelled() && use.getClickedBlock().getType() == Material.CHEST) {
                        p.openInventory(chests.computeIfAbsent(t[2] + " " + t[3] + " " + t[4], k -> new Inventory(use.getClickedBlock().getLocation(), InventoryType.CHEST, 27, "Chest")));
                    }
                } else {
                    call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null));
                }
                break;
            }
            case "click":
                click(p, i(t[2]), t.length > 3 ? ClickType.valueOf(t[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                break;
            case "close":
                p.closeInventory();
                ItemStack cursor = cursors.remove(p);
                if (cursor != null) p.getInventory().addItem(cursor);
                break;
            case "hold": {
                int slot = i(t[2]);
                if (ClientPackets.heldItemChange(p, slot)) break;
                PlayerItemHeldEvent held = new PlayerItemHeldEvent(p, slot);
                call(held);
                if (!held.isCancelled()) p.getInventory().setHeldItemSlot(slot);
                break;
            }
            case "eat": {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.getType() == Material.AIR) break;
                PlayerItemConsumeEvent eat = new PlayerItemConsumeEvent(p, hand.clone());
                call(eat);
                if (!eat.isCancelled()) {
                    // Only the stack shrinks; food level and item effects do not change as they
                    // would on a Bukkit server.
                    p.getInventory().setItemInMainHand(withAmount(hand, hand.getAmount() - 1));
                }
                break;
            }
            case "sneak": {
                PlayerToggleSneakEvent sneak = new PlayerToggleSneakEvent(p, on(t[2]));
                call(sneak);
                if (!sneak.isCancelled()) p.setSneaking(sneak.isSneaking());
                break;
            }
            case "sprint": {
                PlayerToggleSprintEvent sprint = new PlayerToggleSprintEvent(p, on(t[2]));
                call(sprint);
                if (!sprint.isCancelled()) p.setSprinting(sprint.isSprinting());
                break;
            }
            case "glide":
                p.setGliding(on(t[2]));
                break;
            case "ride":
                if (t[2].equals("off")) p.leaveVehicle();
                else entity(i(t[2])).addPassenger(p);
                break;
            case "drop":
                drop(p);
                break;
            case "give":
                p.getInventory().addItem(new ItemStack(material(t[2]), t.length > 3 ? i(t[3]) : 1));
                break;
            case "gamemode":
                p.setGameMode(GameMode.valueOf(t[2].toUpperCase(Locale.ROOT)));
                break;
            case "effect": {
                PotionEffectType type = PotionEffectType.getByName(t[2].toUpperCase(Locale.ROOT));
                if (type == null) throw new IllegalArgumentException("no effect " + t[2]);
                PotionEffect effect = new PotionEffect(type, i(t[4]) * 20, i(t[3]));
                PotionEffect old = p.getPotionEffect(type);
                // An optional fifth word names the cause the server reports (default COMMAND).
                EntityPotionEffectEvent.Cause cause = t.length > 5 ? EntityPotionEffectEvent.Cause.valueOf(t[5].toUpperCase(Locale.ROOT))
                        : EntityPotionEffectEvent.Cause.COMMAND;
                EntityPotionEffectEvent event = new EntityPotionEffectEvent(p, old, effect, cause,
                        old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
                call(event);
                if (!event.isCancelled()) p.addPotionEffect(effect);
                break;
            }
            case "tp": {
                Location to = p.getLocation();
                to.setX(d(t[2]));
                to.setY(d(t[3]));
                to.setZ(d(t[4]));
                p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                break;
            }
            case "leavebed":
                call(new PlayerBedLeaveEvent(p));
                break;
            case "shoot":
                call(new EntityShootBowEvent(p, t.length > 2 ? (float) d(t[2]) : 1.0f));
                break;
            case "tab": {
                List<String> completions = server.tabComplete(p, buffer);
                print("[" + p.getName() + " tab \"" + buffer + "\": " + String.join(", ", completions) + "]");
                break;
            }
            default:
        }
    }

    // ---------------------------------------------------------------- what the lines do

    private void join(String name, boolean op) {
        // A Bukkit server fires login events such as AsyncPlayerPreLoginEvent and PlayerLoginEvent
        // before PlayerJoinEvent, and checks bans there; here a banned name is turned away without
        // any event, and a joining player gets only PlayerCommandSendEvent and PlayerJoinEvent.
        if (server.getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        if (server.getBanList(org.bukkit.BanList.Type.NAME).isBanned(name)) {
            print("[" + name + " kicked: You are banned from this server.]");
            return;
        }
        Player p = server.getKnownPlayer(name);
        if (p != null) {
            p.rejoin();
            if (op) p.setOp(true);
        } else {
            p = new Player(name, op, world);
        }
        server.addPlayer(p);
        List<String> labels = new ArrayList<>(server.getCommandLabels(p));
        PlayerCommandSendEvent send = new PlayerCommandSendEvent(p, labels);
        call(send);
        List<String> sent = new ArrayList<>(send.getCommands());
        Collections.sort(sent);
        print("[" + name + " commands: " + String.join(", ", sent) + "]");
        PlayerJoinEvent joined = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        call(joined);
        if (joined.getJoinMessage() != null) {
            for (Player o : server.getOnlinePlayers()) o.sendMessage(joined.getJoinMessage());
        }
    }

    // Player.chat: the player types the line, a command if it starts with '/', else a chat message.
    public static void chat(Player p, String message) {
        if (message.startsWith("/")) current.command(p, message);
        else current.say(p, message);
    }

    private void command(Player p, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
        call(event);
        if (event.isCancelled()) return;
        print("[INFO] " + p.getName() + " issued server command: " + event.getMessage());
        server.dispatchCommand(p, event.getMessage().substring(1));
    }

    // Chat is asynchronous on a server: the event runs off the server thread (this tick waits for it).
    private void say(Player p, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, message, new LinkedHashSet<>(server.getOnlinePlayers()));
        Thread chat = new Thread(() -> call(event), "Async Chat Thread");
        chat.start();
        try {
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), p.getName(), event.getMessage());
        for (Player r : event.getRecipients()) r.sendMessage(line);
    }

    // Position / rotation packet, then PlayerMoveEvent; a cancelled event sets the player back, a changed `to` teleports there.
    private void move(Player p, boolean hasPos, boolean hasRot, Location to, boolean onGround) {
        if (ClientPackets.flying(p, hasPos, to.getX(), to.getY(), to.getZ(), hasRot, to.getYaw(), to.getPitch(), onGround)) return;
        Location from = p.getLocation();
        p.setOnGround(onGround);
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to.clone());
        call(event);
        if (event.isCancelled()) {
            printTeleported(p, from);
        } else if (!to.equals(event.getTo())) {
            p.teleport(event.getTo(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        } else {
            p.move(to, onGround);
        }
    }

    private void attack(Player p, String targetName, double damage) {
        Entity target = server.getPlayerExact(targetName);
        if (target == null) target = entity(i(targetName));
        if (ClientPackets.attack(p, target.getEntityId())) return;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        call(event);
        if (!event.isCancelled() && target instanceof LivingEntity) {
            LivingEntity victim = (LivingEntity) target;
            // Health drops by the event's full damage, without the armour, resistance or other
            // reductions a Bukkit server applies.
            victim.setHealth(Math.max(0, victim.getHealth() - event.getDamage()));
        }
        p.swingMainHand();
    }

    private void breakBlock(Player p, int x, int y, int z) {
        if (ClientPackets.digging(p, DiggingAction.START_DIGGING, x, y, z)) return;
        if (ClientPackets.digging(p, DiggingAction.FINISHED_DIGGING, x, y, z)) return;
        BlockBreakEvent event = new BlockBreakEvent(world.getBlockAt(x, y, z), p);
        call(event);
        // The block turns straight to air, with no BlockDamageEvent when digging starts and no
        // dropped items, both of which a Bukkit server gives in survival mode.
        if (!event.isCancelled()) world.setType(x, y, z, Material.AIR);
    }

    // The client clicks the top of the block below; the block is in place while BlockPlaceEvent runs, and goes again if cancelled.
    private void place(Player p, int x, int y, int z, Material type) {
        if (ClientPackets.blockPlace(p, x, y - 1, z)) return;
        Material old = world.getType(x, y, z);
        world.setType(x, y, z, type);
        BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, y, z), world.getBlockAt(x, y - 1, z), p);
        call(event);
        if (event.isCancelled()) world.setType(x, y, z, old);
    }

    // A click on a raw slot of the open view; unless cancelled, the items move as on a server (simplified).
    private void click(Player p, int rawSlot, ClickType type) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, cursors.get(p));
        call(event);
        if (event.isCancelled() || p.getOpenInventory() != view) return;
        ItemStack current = event.getCurrentItem();
        // A right click acts as a left click here, swapping the whole stack with the cursor. Two
        // stacks of one type are also swapped rather than merged. A Bukkit server instead picks up
        // half a stack on a right click and merges matching stacks.
        switch (type) {
            case LEFT:
            case RIGHT:
                event.setCurrentItem(cursors.remove(p));
                if (current != null) cursors.put(p, current);
                break;
            case SHIFT_LEFT:
            case SHIFT_RIGHT: {
                Inventory clicked = event.getClickedInventory();
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                if (current == null || other.getType() == InventoryType.CRAFTING) break;
                Map<Integer, ItemStack> left = other.addItem(current);
                event.setCurrentItem(left.isEmpty() ? null : left.get(0));
                break;
            }
            case DROP:
            case CONTROL_DROP:
                if (current != null) event.setCurrentItem(withAmount(current, type == ClickType.DROP ? current.getAmount() - 1 : 0));
                break;
            default:
        }
    }

    // Drops one of the held item (PlayerDropItemEvent); a cancelled drop goes back into the hand.
    private void drop(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) return;
        p.getInventory().setItemInMainHand(withAmount(hand, hand.getAmount() - 1));
        Item item = world.dropItem(p.getEyeLocation(), withAmount(hand, 1));
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
        call(event);
        if (event.isCancelled()) {
            item.remove();
            p.getInventory().setItemInMainHand(hand);
        }
    }

    private void spawn(EntityType type, Location loc) {
        Entity e = world.spawnEntity(loc, type);
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        call(event);
        if (event.isCancelled()) {
            e.remove();
            print("[spawn " + type + " cancelled]");
        } else {
            print("[spawned " + type + " " + e.getEntityId() + "]");
        }
    }

    // The current of a redstone component changes TIMES times in this tick (BlockRedstoneEvent); prints the last current it got.
    private void redstone(int x, int y, int z, int current, int times) {
        BlockRedstoneEvent event = null;
        for (int n = 0; n < times; n++) {
            event = new BlockRedstoneEvent(world.getBlockAt(x, y, z), current);
            call(event);
        }
        print("[redstone " + x + " " + y + " " + z + " current " + event.getNewCurrent() + "]");
    }

    // Entities from spawn explode in this tick (an EntityExplodeEvent each); unless cancelled one is gone (blocks are not damaged).
    private void explode(String[] ids) {
        for (String id : ids) {
            Entity source = entity(i(id));
            EntityExplodeEvent event = new EntityExplodeEvent(source, source.getLocation());
            call(event);
            if (event.isCancelled()) {
                print("[explosion of " + id + " cancelled]");
            } else {
                source.remove();
                print("[" + id + " exploded]");
            }
        }
    }

    // The hopper at X Y Z passes an item on TIMES times in this tick (an InventoryMoveItemEvent from its inventory each).
    private void hopper(int x, int y, int z, int times) {
        // A real hopper takes an item out of its inventory and puts it in the next one. Here the
        // hopper is a new empty inventory on each line, no item goes anywhere, and only the count
        // of uncancelled events is printed.
        Inventory source = new Inventory(new Location(world, x, y, z), InventoryType.HOPPER, 5, "Hopper");
        int moved = 0;
        for (int n = 0; n < times; n++) {
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source);
            call(event);
            if (!event.isCancelled()) moved++;
        }
        print("[hopper " + x + " " + y + " " + z + ": " + moved + " moved, " + (times - moved) + " cancelled]");
    }

    // ---------------------------------------------------------------- helpers

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    // The entity a spawn line printed this id for.
    private Entity entity(int id) {
        for (Entity e : world.getEntities()) {
            if (e.getEntityId() == id) return e;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private boolean standsOnSolid(Location loc) {
        double y = loc.getY();
        return y - Math.floor(y) < 0.01 && world.getType(loc.getBlockX(), (int) Math.floor(y) - 1, loc.getBlockZ()).isSolid();
    }

    private static boolean isGroundWord(String s) {
        return s.equalsIgnoreCase("ground") || s.equalsIgnoreCase("air");
    }

    private static boolean on(String s) {
        return s.equalsIgnoreCase("on");
    }

    // A copy of the stack with another amount (null for none).
    private static ItemStack withAmount(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = new ItemStack(stack.getType(), amount);
        if (stack.hasItemMeta()) copy.setItemMeta(stack.getItemMeta());
        return copy;
    }

    private static Material material(String s) {
        return Material.valueOf(s.toUpperCase(Locale.ROOT));
    }

    // Coordinates with at most two decimals, no trailing zeros.
    private static String coord(double v) {
        return java.math.BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
