// Stand-in of Bukkit's Event: the stand-in PluginManager hands it to the handlers of its type and super-types.
package org.bukkit.event;

public abstract class Event {
	public String getEventName() {
		return getClass().getSimpleName();
	}
}
