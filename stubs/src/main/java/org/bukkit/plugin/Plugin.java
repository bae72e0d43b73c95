// Stand-in of Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends CommandExecutor, TabCompleter {
	String getName();
	PluginDescriptionFile getDescription();
	File getDataFolder();
	FileConfiguration getConfig();
	InputStream getResource(String filename);
	void saveConfig();
	void saveDefaultConfig();
	void reloadConfig();
	Server getServer();
	Logger getLogger();
	boolean isEnabled();
	void setEnabled(boolean enabled);
	void onLoad();
	void onEnable();
	void onDisable();
}
