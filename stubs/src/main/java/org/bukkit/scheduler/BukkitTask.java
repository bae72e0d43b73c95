// Stand-in of Bukkit's BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
	int getTaskId();
	Plugin getOwner();
	boolean isSync();
	void cancel();
}
