// Stand-in of Bukkit's Plugin.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also declares onEnable, onDisable and getServer.
 */
public interface Plugin extends CommandExecutor, TabCompleter {
	String getName();
	PluginDescriptionFile getDescription();
	FileConfiguration getConfig();
	boolean isEnabled();
	void setEnabled(boolean enabled);
	void onLoad();
}
