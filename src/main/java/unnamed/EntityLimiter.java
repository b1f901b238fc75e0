/*
 * Throttles server load in three ways: it counts redstone changes per world, counts explosions and
 * hopper transfers per chunk, and blocks events past configurable limits. It also cancels spawns
 * in crowded chunks. Two repeating tasks run every 20 ticks. One estimates TPS from wall-clock
 * time and, when autoCleanup is set, lowers the redstone and explosion limits as TPS falls. The
 * other clears all counters, so each limit applies per interval. removeLagEntities is a separate
 * sweep of dropped items, primed TNT and falling blocks across all worlds.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;

public class EntityLimiter implements Listener {

   private final Main plugin;
   /**
    * This field is package-visible and written by the TPS task. It stays at 20 until the first
    * measurement.
    */
   double tps = 20.0D;
   private boolean redstoneLimited = true;
   private boolean spawnLimited = true;
   private boolean explodeLimited = true;
   boolean autoCleanup = true;
   private boolean removeOnExplode = true;
   private boolean hopperLimited = true;
   private int redstoneLimit = 120;
   private int spawnLimit = 50;
   private int hopperLimit = 30;
   private int explodeLimit = 10;
   /**
    * Counters are keyed by world UUID or by chunk. startCacheClearing empties them each interval,
    * so they never hold more than one window's counts.
    */
   private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
   private final Map<Chunk, Integer> explodeCounts = new HashMap<>();
   private final Map<Chunk, Integer> hopperCounts = new HashMap<>();


   public EntityLimiter(Main plugin) {
      this.plugin = plugin;
      this.startTpsMonitor();
      this.startCacheClearing();
   }

   private void startTpsMonitor() {
      Bukkit.getScheduler().runTaskTimer(this.plugin, new Runnable() {
         // Set when the task object is created, so the first run measures from scheduling time,
         // roughly 20 ticks earlier.
         long lastTick = System.currentTimeMillis();

         @Override
         public void run() {
            long now = System.currentTimeMillis();
            long diff = now - this.lastTick;
            if(diff > 0L) {
               // Twenty ticks should take 1000 ms, so 20000/diff gives ticks per second. A 1250 ms
               // gap gives 16.0, and faster gaps are capped at 20.
               EntityLimiter.this.tps = Math.min(20.0D, 20000.0D / diff);
            }

            this.lastTick = now;
            if(EntityLimiter.this.autoCleanup) {
               EntityLimiter.this.adjustLimits();
            }

         }
      }, 20L, 20L);
   }

   /**
    * Runs only while autoCleanup is set. At TPS 12 the limits become 80 and 6. The spawn and
    * hopper limits are not changed here.
    */
   void adjustLimits() {
      if(this.tps < 10.0D) {
         this.redstoneLimit = 40;
         this.explodeLimit = 3;
      } else if(this.tps < 15.0D) {
         this.redstoneLimit = 80;
         this.explodeLimit = 6;
      } else {
         this.redstoneLimit = 120;
         this.explodeLimit = 10;
      }

   }

   /**
    * Both timers use the same 20-tick period, so counts reset roughly once per second of server
    * time.
    */
   private void startCacheClearing() {
      Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
         this.redstoneCounts.clear();
         this.explodeCounts.clear();
         this.hopperCounts.clear();
      }, 20L, 20L);
   }

   public double getTps() {
      return this.tps;
   }

   public boolean isRedstoneLimited() {
      return this.redstoneLimited;
   }

   public void setRedstoneLimited(boolean redstoneLimited) {
      this.redstoneLimited = redstoneLimited;
   }

   public boolean isSpawnLimited() {
      return this.spawnLimited;
   }

   public void setSpawnLimited(boolean spawnLimited) {
      this.spawnLimited = spawnLimited;
   }

   public boolean isExplodeLimited() {
      return this.explodeLimited;
   }

   public void setExplodeLimited(boolean explodeLimited) {
      this.explodeLimited = explodeLimited;
   }

   public boolean isAutoCleanup() {
      return this.autoCleanup;
   }

   public void setAutoCleanup(boolean autoCleanup) {
      this.autoCleanup = autoCleanup;
   }

   public boolean isRemoveOnExplode() {
      return this.removeOnExplode;
   }

   public void setRemoveOnExplode(boolean removeOnExplode) {
      this.removeOnExplode = removeOnExplode;
   }

   public boolean isHopperLimited() {
      return this.hopperLimited;
   }

   public void setHopperLimited(boolean hopperLimited) {
      this.hopperLimited = hopperLimited;
   }

   public int getRedstoneLimit() {
      return this.redstoneLimit;
   }

   public int getSpawnLimit() {
      return this.spawnLimit;
   }

   public int getHopperLimit() {
      return this.hopperLimit;
   }

   public int getExplodeLimit() {
      return this.explodeLimit;
   }

   /**
    * Removes every matching entity with no per-chunk limit, then sends the total to operators and
    * to holders of the alerts permission.
    */
   public void removeLagEntities() {
      int removed = 0;
      Iterator<World> worlds = Bukkit.getWorlds().iterator();

      while(worlds.hasNext()) {
         World world = worlds.next();
         Iterator<Entity> entities = world.getEntities().iterator();

         while(entities.hasNext()) {
            Entity entity = entities.next();
            if(entity instanceof Item || entity instanceof TNTPrimed || entity instanceof FallingBlock) {
               entity.remove();
               ++removed;
            }
         }
      }

      String message = this.plugin.getGradientPrefix() + " \u00a78\u00bb \u00a77Removed \u00a7e" + removed + " \u00a77lag-causing entities.";
      Iterator<? extends Player> players = Bukkit.getOnlinePlayers().iterator();

      while(players.hasNext()) {
         Player p = players.next();
         if(p.isOp() || p.hasPermission("alphaac.alerts")) {
            p.sendMessage(message);
         }
      }

   }

   @EventHandler
   public void onRedstone(BlockRedstoneEvent e) {
      if(!this.redstoneLimited) {
         return;
      }

      UUID worldId = e.getBlock().getWorld().getUID();
      // Counts every redstone change in the world. Past the limit, the new current is forced to 0
      // rather than cancelling the event.
      int count = this.redstoneCounts.getOrDefault(worldId, 0) + 1;
      this.redstoneCounts.put(worldId, count);
      if(count > this.redstoneLimit) {
         e.setNewCurrent(0);
      }

   }

   @EventHandler
   public void onExplode(EntityExplodeEvent e) {
      if(!this.explodeLimited) {
         return;
      }

      Chunk ch = e.getLocation().getChunk();
      int count = this.explodeCounts.getOrDefault(ch, 0) + 1;
      this.explodeCounts.put(ch, count);
      // Past the limit, the explosion is cancelled. If removeOnExplode is set, the chunk's items,
      // primed TNT and falling blocks are also removed.
      if(count > this.explodeLimit) {
         e.setCancelled(true);
         if(this.removeOnExplode) {
            this.removeChunkEntities(ch);
         }
      }

   }

   @EventHandler
   public void onSpawn(EntitySpawnEvent e) {
      if(!this.spawnLimited) {
         return;
      }

      // Players are never blocked from spawning. Any other entity is refused once the chunk
      // already holds more than spawnLimit entities of any kind.
      if(e.getEntity() instanceof Player) {
         return;
      }

      Chunk ch = e.getLocation().getChunk();
      if(ch.getEntities().length > this.spawnLimit) {
         e.setCancelled(true);
      }

   }

   @EventHandler
   public void onHopper(InventoryMoveItemEvent e) {
      if(!this.hopperLimited) {
         return;
      }

      if(e.getSource().getType() != InventoryType.HOPPER) {
         return;
      }

      Location loc = e.getSource().getLocation();
      // Hopper inventories without a location are neither counted nor limited.
      if(loc == null) {
         return;
      }

      Chunk ch = loc.getChunk();
      int count = this.hopperCounts.getOrDefault(ch, 0) + 1;
      this.hopperCounts.put(ch, count);
      // The cutoff is hopperLimit per chunk per window.
      if(count > this.hopperLimit) {
         e.setCancelled(true);
      }

   }

   private void removeChunkEntities(Chunk ch) {
      Entity[] entities;
      int length = (entities = ch.getEntities()).length;

      for(int i = 0; i < length; ++i) {
         Entity e = entities[i];
         if(e instanceof TNTPrimed || e instanceof FallingBlock || e instanceof Item) {
            e.remove();
         }
      }

   }
}
