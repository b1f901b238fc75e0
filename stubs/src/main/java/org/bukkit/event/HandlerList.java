// Stand-in for the Bukkit API type org.bukkit.event.HandlerList (stubs/): the handler list of the event class that
// declares a static getHandlerList(); the stand-in's PluginManager files each handler under the list of its event type.
package org.bukkit.event;

public class HandlerList {
}
