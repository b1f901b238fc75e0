// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (stubs/): the loaded plug-ins and the event
// dispatch (@EventHandler methods called by priority, ignoreCancelled honoured). As on a server, a handler is filed under
// the handler list of its event type (the type itself or the nearest superclass declaring getHandlerList) and receives
// the events of that list which are instances of its type: a PlayerMoveEvent handler gets no PlayerTeleportEvent, an
// EntityDamageEvent handler gets EntityDamageByEntityEvent too.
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
import org.bukkit.event.HandlerList;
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
            HandlerList list = handlerListOf(m.getParameterTypes()[0]);
            if (list == null) {
                StandInServer.print("[SEVERE] " + plugin.getName() + " could not register " + m + ": " + m.getParameterTypes()[0].getName() + " has no handler list");
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Registration(listener, plugin, m, eh, list));
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(r -> r.plugin == plugin);
    }

    // Calls every handler for the event, lowest priority first (MONITOR last); returns when all ran.
    public void callEvent(Event event) {
        HandlerList list = handlerListOf(event.getClass());
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) {
            if (r.list == list && r.eventType.isInstance(event)) matching.add(r);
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

    // The handler list of the event type itself or of its nearest superclass that declares getHandlerList; null if none.
    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ex) {
                // not declared here: the superclass's list
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return null;
    }

    private static final class Registration {
        final Listener listener;
        final Plugin plugin;
        final Method method;
        final EventHandler handler;
        final Class<?> eventType;
        final HandlerList list;

        Registration(Listener listener, Plugin plugin, Method method, EventHandler handler, HandlerList list) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.handler = handler;
            this.eventType = method.getParameterTypes()[0];
            this.list = list;
        }
    }
}
