// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (stubs/): the loaded plug-ins and the event
// dispatch (@EventHandler methods called by priority, ignoreCancelled honoured).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import standin.StandInServer;

public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                StandInServer.print("[SEVERE] " + plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Registration(listener, plugin, m, eh));
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(r -> r.plugin == plugin);
    }

    // Calls every handler for the event, lowest priority first (MONITOR last); returns when all ran.
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) {
            if (r.eventType.isInstance(event)) matching.add(r);
        }
        matching.sort(Comparator.comparingInt(r -> r.handler.priority().ordinal()));
        for (Registration r : matching) {
            if (!r.plugin.isEnabled()) continue;
            if (r.handler.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException ex) {
                StandInServer.printException("Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                StandInServer.printException("Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), ex);
            }
        }
    }

    private static final class Registration {
        final Listener listener;
        final Plugin plugin;
        final Method method;
        final EventHandler handler;
        final Class<?> eventType;

        Registration(Listener listener, Plugin plugin, Method method, EventHandler handler) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.handler = handler;
            this.eventType = method.getParameterTypes()[0];
        }
    }
}
