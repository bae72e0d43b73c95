// Stand-in of Bukkit's PluginLogger: prints "[LEVEL] [Plugin] message" on the stand-in server's output.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class PluginLogger extends Logger {
	private final String prefix;

	public PluginLogger(Plugin plugin) {
		this(plugin == null ? "" : "[" + plugin.getName() + "] ");
	}

	PluginLogger(String prefix) {
		super(null, null);
		this.prefix = prefix;
		setUseParentHandlers(false);
	}

	@Override
	public void log(LogRecord record) {
		if (!isLoggable(record.getLevel())) return;
		// The line is printed straight to the server's output, where Bukkit's PluginLogger hands
		// each record on to the server's logger.
		Bukkit.getServer().print("[" + record.getLevel() + "] " + prefix + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
	}
}
