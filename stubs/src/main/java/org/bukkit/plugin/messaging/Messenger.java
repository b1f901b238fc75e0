// Stand-in for the Bukkit API type org.bukkit.plugin.messaging.Messenger (stubs/): plugin channels; incoming
// messages reach the listeners registered for their channel.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public class Messenger {
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.plugin == plugin && r.channel.equals(channel) && r.listener == listener);
    }

    // Hands a message the client sent on a channel to every listener registered for it.
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming) {
            if (!r.channel.equals(channel) || !r.plugin.isEnabled()) continue;
            try {
                r.listener.onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                StandInServer.printException("Could not pass incoming plugin message to " + r.plugin.getName(), t);
            }
        }
    }

    private static final class Registration {
        final Plugin plugin;
        final String channel;
        final PluginMessageListener listener;

        Registration(Plugin plugin, String channel, PluginMessageListener listener) {
            this.plugin = plugin;
            this.channel = channel;
            this.listener = listener;
        }
    }
}
