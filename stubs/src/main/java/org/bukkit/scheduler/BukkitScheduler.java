// Stand-in of Bukkit's scheduler: sync tasks run on the console thread when the stand-in server's ticks pass
// (console line "tick"); async tasks run at once on their own thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private class Task implements BukkitTask {
		final int id;
		final Plugin owner;
		final Runnable runnable;
		final long due;
		final Thread thread;

		Task(Plugin owner, Runnable runnable, long delay, boolean async) {
			this.id = nextId++;
			this.owner = owner;
			this.runnable = runnable;
			this.due = currentTick + Math.max(1, delay);
			this.thread = async ? new Thread(() -> run(), owner.getName() + " async task " + id) : null;
		}

		void run() {
			try {
				runnable.run();
			} catch (Throwable e) {
				Bukkit.getServer().print("[WARNING] Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception: " + e);
				e.printStackTrace(System.out);
			}
		}

		public int getTaskId() { return id; }

		public void cancel() {
			cancelTask(id);
		}
	}

	private final List<Task> pending = new ArrayList<>();
	private final List<Thread> running = new ArrayList<>();
	private long currentTick;
	private int nextId = 1;

	private synchronized Task add(Plugin plugin, Runnable runnable, long delay, boolean async) {
		// A disabled or null plug-in gives IllegalArgumentException and the runnable is not
		// checked, where Bukkit's scheduler throws IllegalPluginAccessException for a disabled
		// plug-in and rejects a null runnable.
		if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
		Task task = new Task(plugin, runnable, delay, async);
		if (async) {
			running.add(task.thread);
			task.thread.start();
		} else {
			pending.add(task);
		}
		return task;
	}

	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return add(plugin, task, 0, false);
	}

	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return add(plugin, task, delay, false);
	}

	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		return add(plugin, task, 0, true);
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleSyncDelayedTask(plugin, task, 0);
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return add(plugin, task, delay, false).getTaskId();
	}

	public synchronized void cancelTask(int taskId) {
		pending.removeIf(task -> task.id == taskId);
	}

	public synchronized void cancelTasks(Plugin plugin) {
		pending.removeIf(task -> task.owner == plugin);
	}

	public synchronized long getCurrentTick() {
		return currentTick;
	}

	/** Waits for the running async tasks (and those they start), then lets ticks pass, running the sync tasks that come due. */
	public void tick(int ticks) {
		waitForAsyncTasks();
		for (int i = 0; i < ticks; i++) {
			List<Task> due = new ArrayList<>();
			synchronized (this) {
				currentTick++;
				for (Task task : pending) {
					if (task.due <= currentTick) due.add(task);
				}
			}
			for (Task task : due) {
				synchronized (this) {
					if (!pending.remove(task)) continue;
				}
				task.run();
			}
			waitForAsyncTasks();
		}
	}

	public void waitForAsyncTasks() {
		while (true) {
			Thread thread;
			synchronized (this) {
				running.removeIf(t -> !t.isAlive());
				if (running.isEmpty()) return;
				thread = running.get(0);
			}
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
