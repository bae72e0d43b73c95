// Stand-in of Bukkit's PluginCommand: a command of a plug-in's plugin.yml, run by its executor (the plug-in by default).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
	private final Plugin owner;
	private CommandExecutor executor;

	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owner = owner;
		this.executor = owner;
	}

	public Plugin getPlugin() { return owner; }

	public boolean execute(CommandSender sender, String label, String[] args) {
		if (!owner.isEnabled()) return false;
		boolean success = executor.onCommand(sender, this, label, args);
		if (!success && getUsage().length() > 0) {
			for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
		}
		return success;
	}
}
