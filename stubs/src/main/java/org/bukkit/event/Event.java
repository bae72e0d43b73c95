// Stand-in of Bukkit's Event: the stand-in PluginManager hands it to the handlers of its type and super-types.
package org.bukkit.event;

public abstract class Event {
	private final boolean async;

	protected Event() {
		this(false);
	}

	protected Event(boolean async) {
		this.async = async;
	}

	public String getEventName() {
		return getClass().getSimpleName();
	}

	public final boolean isAsynchronous() {
		return async;
	}
}
