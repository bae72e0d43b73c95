// Stand-in of Bukkit's PluginManager: loads plug-ins from their plugin.yml, enables them, and hands events to their handlers.
package org.bukkit.plugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private static class Handler {
		final Plugin plugin;
		final Listener listener;
		final Method method;
		final EventHandler annotation;

		Handler(Plugin plugin, Listener listener, Method method) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.annotation = method.getAnnotation(EventHandler.class);
		}
	}

	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final List<Handler> handlers = new ArrayList<>();

	/** Makes the plug-in whose plugin.yml lies at base (a jar's root or a class folder), with the given class loader. */
	public Plugin loadPlugin(URL base, ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = new URL(base, "plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin.loadingBase = base;
		JavaPlugin.loadingDescription = description;
		Plugin plugin = (Plugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
		addPlugin(plugin);
		return plugin;
	}

	/** Registers a plug-in that was made without a plugin.yml file (the stand-ins of other plug-ins). */
	public void addPlugin(Plugin plugin) {
		plugins.put(plugin.getName().toLowerCase(), plugin);
		Bukkit.getServer().addCommands(plugin);
		plugin.onLoad();
	}

	public Plugin getPlugin(String name) {
		// Names match whatever their case here, where Bukkit's lookup needs the exact name.
		return plugins.get(name.toLowerCase());
	}

	public Plugin[] getPlugins() {
		return plugins.values().toArray(new Plugin[0]);
	}

	public boolean isPluginEnabled(String name) {
		return isPluginEnabled(getPlugin(name));
	}

	public boolean isPluginEnabled(Plugin plugin) {
		return plugin != null && plugin.isEnabled();
	}

	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) return;
		Bukkit.getServer().print("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
		try {
			// No PluginEnableEvent is called here, and disablePlugin calls no PluginDisableEvent,
			// unlike Bukkit, which calls them after the change.
			plugin.setEnabled(true);
		} catch (Throwable e) {
			Bukkit.getServer().print("[SEVERE] Error occurred while enabling " + plugin.getDescription().getFullName() + ": " + e);
			e.printStackTrace(System.out);
			disablePlugin(plugin);
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) return;
		Bukkit.getServer().print("[INFO] [" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
		try {
			plugin.setEnabled(false);
		} catch (Throwable e) {
			Bukkit.getServer().print("[SEVERE] Error occurred while disabling " + plugin.getDescription().getFullName() + ": " + e);
		}
		Bukkit.getScheduler().cancelTasks(plugin);
		unregisterAll(plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// No check is made that the plug-in is enabled, where Bukkit throws
		// IllegalPluginAccessException for a plug-in that is not.
		for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
					method.setAccessible(true);
					synchronized (handlers) {
						handlers.add(new Handler(plugin, listener, method));
					}
				}
			}
		}
	}

	public void unregisterAll(Plugin plugin) {
		synchronized (handlers) {
			handlers.removeIf(handler -> handler.plugin == plugin);
		}
	}

	public void callEvent(Event event) {
		List<Handler> called = new ArrayList<>();
		synchronized (handlers) {
			for (Handler handler : handlers) {
				if (handler.method.getParameterTypes()[0].isInstance(event)) called.add(handler);
			}
		}
		called.sort(Comparator.comparing(handler -> handler.annotation.priority()));
		for (Handler handler : called) {
			if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
			if (!handler.plugin.isEnabled()) continue;
			try {
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException e) {
				Bukkit.getServer().print("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin.getName() + ": " + e.getCause());
				e.getCause().printStackTrace(System.out);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
