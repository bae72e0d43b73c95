// Stand-in of Bukkit's BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	public BukkitTask runTaskLater(Plugin plugin, long delay) {
		// Nothing checks whether this runnable was scheduled before, and the task is not kept,
		// where Bukkit throws IllegalStateException on a second scheduling.
		return Bukkit.getScheduler().runTaskLater(plugin, this, delay);
	}
}
