// Stand-in for PacketEvents' event manager (stubs/): holds the packet listeners and calls them by priority.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    // Kept in call order: ascending priority, and in registration order within one priority.
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    // The listener is registered wrapped with the given priority; the wrapper is what is returned and
    // what unregisterListener takes to remove it again.
    public synchronized PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon registered = new PacketListenerCommon(priority) {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                listener.onPacketReceive(event);
            }

            @Override
            public void onPacketSend(PacketSendEvent event) {
                listener.onPacketSend(event);
            }
        };
        int i = 0;
        while (i < listeners.size() && listeners.get(i).getPriority().compareTo(priority) <= 0) {
            i++;
        }
        listeners.add(i, registered);
        return registered;
    }

    public synchronized void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public synchronized void unregisterAllListeners() {
        listeners.clear();
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon listener : listeners) {
            if (event instanceof PacketReceiveEvent) {
                listener.onPacketReceive((PacketReceiveEvent) event);
            } else {
                listener.onPacketSend((PacketSendEvent) event);
            }
        }
    }
}
