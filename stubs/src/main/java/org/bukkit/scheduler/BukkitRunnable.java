// Stand-in of Bukkit's BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	BukkitTask task;

	public BukkitTask runTask(Plugin plugin) {
		return Bukkit.getScheduler().runTask(plugin, this);
	}

	public BukkitTask runTaskLater(Plugin plugin, long delay) {
		return Bukkit.getScheduler().runTaskLater(plugin, this, delay);
	}

	public BukkitTask runTaskAsynchronously(Plugin plugin) {
		return Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
	}

	public int getTaskId() {
		if (task == null) throw new IllegalStateException("Not scheduled yet");
		return task.getTaskId();
	}

	public void cancel() {
		Bukkit.getScheduler().cancelTask(getTaskId());
	}
}
