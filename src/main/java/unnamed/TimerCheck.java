/*
 * Keeps a timer balance from the time between a player's movement packets, measured against an
 * expected 50 ms. A gap shorter than 50 ms by more than a tolerance, which grows with flight, ping
 * and variance, adds the shortfall to the balance. While the balance is above 110, each such gap
 * raises the "Timer" score; above 12.0 the check flags, and the balance is then set to 150. Longer
 * or tolerated gaps, and gaps over 200 ms, drain the balance to no lower than 0 and decay the
 * score.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;

public class TimerCheck {

    public static void checkTimer(Player player, PlayerData data, long delta, int ping, double deltaVariance, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "timer")) return;

        boolean isFlying = data.isFlying();
        if (delta <= 200 && !data.isDead()) {
            float expectedDelta = 50;
            // With ping 100, variance 10 and no flight, the tolerance is 5 + 5 + 5 = 15; a 30 ms
            // gap gives a change of 20, which exceeds it.
            float deltaTolerance = (isFlying ? 15 : 5) + (float)(ping * 0.05) + (float)(deltaVariance * 0.5);
            float balanceChange = expectedDelta - delta;

            // Flying players and pings of 250 or more never add to the balance and go to the
            // draining branch instead.
            if (balanceChange > deltaTolerance && !isFlying && ping < 250) {
                data.addTimerBalance(balanceChange);

                if (data.getTimerBalance() > 110) {
                    data.increaseViolation("Timer", 1.0);

                    if (data.getViolationScore("Timer") > 12.0) {
                        plugin.flag(player, "Timer", String.format("acc=%.1f delta=%dms ping=%d var=%.1f", data.getTimerBalance(), delta, ping, deltaVariance), null);
                        data.reduceViolation("Timer", 10.0);
                    }

                    // Setting the balance to 150 keeps it above 110, so every later qualifying gap
                    // raises the score again until the balance drains.
                    data.setTimerBalance(150);
                }
            } else {
                // Math.abs makes slow gaps drain too: a 70 ms gap gives a change of -20 and lowers
                // the balance by 16.
                data.addTimerBalance(-Math.abs(balanceChange) * 0.8f);
                if (data.getTimerBalance() < 0) data.setTimerBalance(0);
                data.decayViolation("Timer", 0.6);
            }
        } else {
            // Gaps over 200 ms, or a dead player, lower the balance by a flat 20.
            data.addTimerBalance(-20);
            if (data.getTimerBalance() < 0) data.setTimerBalance(0);
            data.decayViolation("Timer", 0.6);
        }
    }
}
