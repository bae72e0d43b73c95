// Stand-in of Bukkit's JavaPlugin: a plug-in loaded by the stand-in server from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
	/** Set by the stand-in PluginManager while it makes a plug-in: where its plugin.yml and bundled files lie. */
	public static URL loadingBase;
	public static PluginDescriptionFile loadingDescription;

	private final URL base;
	private final PluginDescriptionFile description;
	private final File dataFolder;
	private final Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	public JavaPlugin() {
		// Bukkit's JavaPlugin gets these from the PluginClassLoader that loaded it and throws
		// IllegalStateException under any other loader, while here they come from the static
		// fields, whatever loader made the class.
		base = loadingBase;
		description = loadingDescription;
		dataFolder = new File("plugins", description.getName());
		logger = new PluginLogger(this);
	}

	public final String getName() { return description.getName(); }
	public final PluginDescriptionFile getDescription() { return description; }
	public final File getDataFolder() { return dataFolder; }
	public final Server getServer() { return Bukkit.getServer(); }
	public Logger getLogger() { return logger; }
	public final boolean isEnabled() { return enabled; }
	public void onLoad() { }
	public void onEnable() { }
	public void onDisable() { }

	public final void setEnabled(boolean enabled) {
		if (this.enabled == enabled) return;
		this.enabled = enabled;
		if (enabled) onEnable(); else onDisable();
	}

	public PluginCommand getCommand(String name) {
		PluginCommand command = Bukkit.getServer().getPluginCommand(name);
		return command != null && command.getPlugin() == this ? command : null;
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		return null;
	}

	public InputStream getResource(String filename) {
		try {
			return new URL(base, filename).openStream();
		} catch (IOException e) {
			return null;
		}
	}

	public void saveResource(String resourcePath, boolean replace) {
		File out = new File(dataFolder, resourcePath);
		try (InputStream in = getResource(resourcePath)) {
			if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
			// An existing file is left without a word here, where Bukkit logs a warning that it
			// already exists.
			if (out.exists() && !replace) return;
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
		}
	}

	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
	}

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	public void reloadConfig() {
		// No defaults are set here, where Bukkit also sets the config.yml bundled with the plug-in
		// as the defaults of the loaded config.
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config to " + dataFolder + ": " + e);
		}
	}
}
