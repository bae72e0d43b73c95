// Stand-in of Bukkit's HandlerList: only the static unregistering the parts call.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
	public static void unregisterAll(Plugin plugin) {
		Bukkit.getPluginManager().unregisterAll(plugin);
	}
}
