/*
 * Runs a set of movement and combat limit checks for one player each time it is handed an event.
 * Every move event goes through the speed, jump, fall, flight, slowdown and step checks in turn,
 * and a damage event goes through the reach check. Each check compares one measured quantity
 * against a fixed or per-player limit, raises a named flag level in the player's data on a
 * violation and lowers it on a normal event. An alert is raised only once that level passes a
 * threshold, and all per-player state lives in the passed PlayerData.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class BedrockCheck implements Check {
   private static final double DEFAULT_SCALE = 0.5D;
   private static final double FLAG_DECAY = 0.1D;
   private static final double REACH_CAP = 0.15D;
   private static final double REACH_SCALE = 0.03D;
   private static final double SNEAK_FACTOR = 0.05D;
   private static final double SPEED_DECAY = 0.1D;
   private static final double NOSLOW_BONUS = 0.15D;
   private static final double STEP_THRESHOLD = 0.6D;

   /**
    * Looks the plugin instance up on each call and hands the flag to it, always with null as the
    * last argument.
    */
   private void alert(Player player, String check, String details) {
      JavaPlugin.getPlugin(Main.class).flag(player, check, details, null);
   }

   @Override
   public String getName() {
      return "BedrockEngine";
   }

   @Override
   public String getType() {
      return "bedrock";
   }

   @Override
   public void check(Player player, PlayerData data, Object event) {
      // Players that the data marks as not eligible are skipped entirely, so none of the checks
      // raise or lower a flag for them.
      if (data.isEligible()) {
         // The six movement checks run in this fixed order on the same event; each reads the from
         // and to locations itself and none of them changes the event.
         if (event instanceof PlayerMoveEvent) {
            this.checkSpeed(player, data, (PlayerMoveEvent)event);
            this.checkJump(player, data, (PlayerMoveEvent)event);
            this.checkFall(player, data, (PlayerMoveEvent)event);
            this.checkFlight(player, data, (PlayerMoveEvent)event);
            this.checkNoSlow(player, data, (PlayerMoveEvent)event);
            this.checkStep(player, data, (PlayerMoveEvent)event);
         } else if (event instanceof EntityDamageByEntityEvent) {
            this.checkReach(player, data, (EntityDamageByEntityEvent)event);
         }

      }
   }

   /**
    * Horizontal distance is the length of the x and z change of one move, ignoring y. A move of
    * 0.3 on x and 0.4 on z gives 0.5, which is above the 0.45 limit and adds 1.5 to the flag
    * unless the player is flying.
    */
   private void checkSpeed(Player player, PlayerData data, PlayerMoveEvent event) {
      Location from = event.getFrom();
      Vector motion = event.getTo().toVector().subtract(from.toVector());
      double horizontal = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
      double maxSpeed = 0.44999999999999996;
      if (horizontal > maxSpeed && !player.isFlying()) {
         data.addFlag("BedrockSpeed", 1.5D);
         // The level must pass 5.0 before an alert, so one fast move cannot alert on its own;
         // after an alert 2.0 is taken off rather than clearing the level, so sustained speed
         // keeps alerting.
         if (data.getFlagLevel("BedrockSpeed") > 5.0D) {
            this.alert(player, "BedrockSpeed", String.format("h=%.3f max=%.3f", horizontal, maxSpeed));
            data.reduceFlag("BedrockSpeed", 2.0D);
         }
      } else {
         data.decayFlag("BedrockSpeed", SPEED_DECAY);
      }

   }

   private void checkReach(Player player, PlayerData data, EntityDamageByEntityEvent event) {
      if (event.getDamager() instanceof Player) {
         Player attacker = (Player)event.getDamager();
         Entity target = event.getEntity();
         // The per-player bonus widens the limit by 0.03 per unit, capped at 0.15, so the limit
         // runs from 3.65 to 3.8; a bonus of 3 gives 3.74, and any bonus of 5 or more gives 3.8.
         double maxReach = 3.65D + Math.min(data.getReachBonus() * REACH_SCALE, REACH_CAP);
         // Distance is measured between the two entities' locations, not to the edge of the
         // target.
         double distance = attacker.getLocation().distance(target.getLocation());
         // The distance comes from the damaging player, while the flag is recorded in the passed
         // data and the alert names the passed player.
         if (distance > maxReach) {
            data.addFlag("BedrockReach", 2.0D);
            if (data.getFlagLevel("BedrockReach") > 5.0D) {
               this.alert(player, "BedrockReach", String.format("reach=%.2f max=%.2f", distance, maxReach));
               data.reduceFlag("BedrockReach", 2.0D);
            }
         } else {
            data.decayFlag("BedrockReach", FLAG_DECAY);
         }

      }
   }

   private void checkJump(Player player, PlayerData data, PlayerMoveEvent event) {
      Location from = event.getFrom();
      Location to = event.getTo();
      // Only upward moves are judged here; flat or falling moves neither raise nor lower the jump
      // flag.
      if (to.getY() > from.getY()) {
         double rise = to.getY() - from.getY();
         double maxJump = 0.47D;
         // A rise of 0.5 in one move exceeds 0.47 and counts; when the data marks movement as
         // exempt, the flag decays instead.
         if (rise > maxJump && !data.isMovementExempt()) {
            data.addFlag("BedrockJump", 1.5D);
            if (data.getFlagLevel("BedrockJump") > 4.0D) {
               this.alert(player, "BedrockJump", String.format("jump=%.3f max=%.3f", rise, maxJump));
               data.reduceFlag("BedrockJump", 2.0D);
            }
         } else {
            data.decayFlag("BedrockJump", FLAG_DECAY);
         }
      }

   }

   private void checkFall(Player player, PlayerData data, PlayerMoveEvent event) {
      Location from = event.getFrom();
      Location to = event.getTo();
      // Only downward moves are judged, so the fall flag stays unchanged while rising or level.
      if (to.getY() < from.getY()) {
         double drop = from.getY() - to.getY();
         // The previous move's fall may repeat plus 0.18, more than the 0.08 gravity adds per move. The
         // movement listener stores this move's motion after this check, so getDeltaY is the previous one.
         double maxFall = 0.18D - Math.min(0.0D, data.getDeltaY());
         // Example: after a previous move of -0.5 the limit is 0.68, so a drop of 0.7 counts;
         // after a rising or level previous move the limit stays 0.18.
         if (drop > maxFall && !data.isMovementExempt()) {
            data.addFlag("BedrockFall", 1.0D);
            if (data.getFlagLevel("BedrockFall") > 4.0D) {
               this.alert(player, "BedrockFall", String.format("fall=%.3f max=%.3f", drop, maxFall));
               data.reduceFlag("BedrockFall", 2.0D);
            }
         } else {
            data.decayFlag("BedrockFall", FLAG_DECAY);
         }
      }

   }

   private void checkFlight(Player player, PlayerData data, PlayerMoveEvent event) {
      Location from = event.getFrom();
      Location to = event.getTo();
      // Nothing is judged, and the flag does not decay, while the player is on the ground, flying
      // or exempt.
      if (!player.isOnGround() && !player.isFlying() && !data.isMovementExempt()) {
         double airTicks = data.getAirTicks();
         // The first 20 ticks in the air are never judged.
         if (airTicks > 20.0D) {
            Vector motion = to.toVector().subtract(from.toVector());
            double horizontal = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
            double vertical = motion.getY();
            // Counts moves that keep covering more than 0.1 horizontally while not dropping faster
            // than 0.1 after long air time; a move falling 0.3 decays the flag instead.
            if (horizontal > 0.1D && vertical > -0.1D) {
               data.addFlag("BedrockFly", 1.5D);
               if (data.getFlagLevel("BedrockFly") > 5.0D) {
                  this.alert(player, "BedrockFly", String.format("airTicks=%.0f h=%.3f y=%.3f", airTicks, horizontal, vertical));
                  data.reduceFlag("BedrockFly", 2.0D);
               }
            } else {
               data.decayFlag("BedrockFly", FLAG_DECAY);
            }
         }
      }

   }

   private void checkNoSlow(Player player, PlayerData data, PlayerMoveEvent event) {
      ItemStack hand = player.getInventory().getItemInMainHand();
      boolean blocking = player.isBlocking();
      boolean sneaking = player.isSneaking();
      // Eating is an item use in progress with an edible item in the main hand.
      boolean eating = data.isUsingItem() && hand != null && hand.getType().isEdible();
      // With none of the three states the check does nothing, and the flag does not decay.
      if (blocking || sneaking || eating) {
         Location from = event.getFrom();
         Vector motion = event.getTo().toVector().subtract(from.toVector());
         double horizontal = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
         double normalSpeed = 0.25D;
         // The factors multiply: the limit is 0.25 as a base and when only eating, 0.15 when
         // blocking, 0.075 when sneaking, and 0.045 when both blocking and sneaking.
         if (blocking) {
            normalSpeed *= 0.6D;
         }

         if (sneaking) {
            normalSpeed *= 0.3D;
         }

         if (horizontal > normalSpeed && !player.isFlying()) {
            data.addFlag("BedrockNoSlow", 1.5D);
            if (data.getFlagLevel("BedrockNoSlow") > 4.0D) {
               this.alert(player, "BedrockNoSlow", String.format("speed=%.3f max=%.3f", horizontal, normalSpeed));
               data.reduceFlag("BedrockNoSlow", 2.0D);
            }
         } else {
            data.decayFlag("BedrockNoSlow", FLAG_DECAY);
         }
      }

   }

   private void checkStep(Player player, PlayerData data, PlayerMoveEvent event) {
      Location from = event.getFrom();
      Location to = event.getTo();
      // Judged only with at least one ground tick in the data and an upward move.
      if (data.getGroundTicks() > 0 && to.getY() > from.getY()) {
         double rise = to.getY() - from.getY();
         double maxStep = STEP_THRESHOLD;
         if (rise > maxStep && !data.isMovementExempt()) {
            // A rise above 0.6 counts only when neither the block at the destination nor the block
            // above it is solid.
            Block aboveBlock = to.clone().add(0.0D, 1.0D, 0.0D).getBlock();
            Block blockAt = to.getBlock();
            if (!aboveBlock.getType().isSolid() && !blockAt.getType().isSolid()) {
               data.addFlag("BedrockStep", 2.0D);
               if (data.getFlagLevel("BedrockStep") > 4.0D) {
                  this.alert(player, "BedrockStep", String.format("step=%.3f max=%.3f", rise, maxStep));
                  data.reduceFlag("BedrockStep", 2.0D);
               }
            } else {
               // A large rise next to a solid block takes off 0.2, twice the usual decay.
               data.decayFlag("BedrockStep", 0.2D);
            }
         } else {
            data.decayFlag("BedrockStep", FLAG_DECAY);
         }
      }

   }
}
