// Stand-in for the Bukkit API type org.bukkit.BanList (stubs/): the server's ban list, only the members AlphaAC calls.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.StandInServer;

public class BanList {
    public enum Type {
        NAME
    }

    /** Expiry time (ms) of each banned name, by lower-case name; Long.MAX_VALUE = forever. */
    private final Map<String, Long> bans = new ConcurrentHashMap<>();

    /** Bans target until expires (null = forever), printed as {@code [ban NAME until DATE: reason]}. */
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(Locale.ROOT), expires != null ? expires.getTime() : Long.MAX_VALUE);
        StandInServer.print("[ban " + target + " until " + (expires != null ? expires : "forever") + ": " + reason + "]");
    }

    public boolean isBanned(String target) {
        Long until = bans.get(target.toLowerCase(Locale.ROOT));
        return until != null && until > System.currentTimeMillis();
    }

    public void pardon(String target) {
        bans.remove(target.toLowerCase(Locale.ROOT));
    }
}
