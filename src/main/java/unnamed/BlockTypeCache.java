/*
 * Caches block materials per world and block position so repeated lookups can skip reading the
 * world. getType reads the world only when there is no entry or the entry is older than
 * maxStaleMillis, and it stores each fresh read. getTypeOrDefault never reads the world, putType
 * records a type the caller already knows, and evictExpired prunes entries by maxAgeMillis. All
 * callers of the single instance share one ConcurrentHashMap.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Block-type cache keyed by world and block coordinates. Entries serve for up to 10 s before getType
 * reads the world again.
 */
public class BlockTypeCache {
   private static BlockTypeCache instance;
   private final Map<Key, CachedBlock> cache = new ConcurrentHashMap<>();
   private final long maxAgeMillis = 5000L;
   private static final long maxStaleMillis = 10000L;

   /**
    * Creates the instance on the first call, and every later call returns that same object.
    */
   public static BlockTypeCache getInstance() {
      if(instance == null) {
         instance = new BlockTypeCache();
      }
      return instance;
   }

   public Material getType(Location loc) {
      Key key = this.cacheKey(loc);
      CachedBlock entry = this.cache.get(key);
      if(entry != null && !entry.isExpired()) {
         return entry.material;
      }
      // An entry between 5 and 10 s old is still returned here, so only entries older than
      // maxStaleMillis reach the world read below.
      if(entry != null && !entry.isStale()) {
         return entry.material;
      }
      Material type = loc.getBlock().getType();
      this.cache.put(key, new CachedBlock(type));
      return type;
   }

   public Material getTypeOrDefault(Location loc, Material def) {
      Key key = this.cacheKey(loc);
      CachedBlock entry = this.cache.get(key);
      if(entry != null && !entry.isExpired()) {
         return entry.material;
      }
      if(entry != null && !entry.isStale()) {
         return entry.material;
      }
      // This line is reached for entries older than 10 s or for no entry. An old entry's material
      // is still returned, and def is returned only when nothing is cached.
      return (entry != null) ? entry.material : def;
   }

   public boolean isSolid(Location loc) {
      return this.getType(loc).isSolid();
   }

   public void putType(Location loc, Material type) {
      Key key = this.cacheKey(loc);
      this.cache.put(key, new CachedBlock(type));
   }

   // The world and the block coordinates, so no two blocks share a key
   private record Key(java.util.UUID world, int x, int y, int z) {}

   private Key cacheKey(Location loc) {
      return new Key(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
   }

   /**
    * Uses maxAgeMillis (5 s), so once this runs it drops entries that getType would otherwise
    * still serve for up to 10 s.
    */
   public void evictExpired() {
      long now = System.currentTimeMillis();
      this.cache.entrySet().removeIf(e -> now - e.getValue().timestamp > maxAgeMillis);
   }

   static class CachedBlock {
      final Material material;
      final long timestamp;

      CachedBlock(Material material) {
         this.material = material;
         this.timestamp = System.currentTimeMillis();
      }

      boolean isExpired() {
         return System.currentTimeMillis() - timestamp > 5000L;
      }

      boolean isStale() {
         return System.currentTimeMillis() - timestamp > maxStaleMillis;
      }
   }
}
