package com.alpha.alphaac;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Shows a lightning effect at the location once per run and cancels itself after eight runs.
 */
class Main$1 extends BukkitRunnable {
   int ticks = 0;
   final Main this$0;
   private final Location val$location;

   Main$1(Main main, Location location) {
      this.this$0 = main;
      this.val$location = location;
   }

   public void run() {
      if (this.ticks >= 8) {
         this.cancel();
      } else {
         this.val$location.getWorld().strikeLightningEffect(this.val$location);

         // If the sound lookup throws, the error is ignored, so the lightning still shows without
         // sound.
         try {
            this.val$location.getWorld().playSound(this.val$location, Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.0F, 1.0F);
         } catch (Exception ignored) {
         }

         ++this.ticks;
      }
   }
}
