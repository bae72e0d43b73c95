// Stand-in of Bukkit's Command: a name with its aliases, description and usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete here with no execute of its own, unlike Bukkit's abstract Command.
 */
public class Command {
	private final String name;
	private List<String> aliases = new ArrayList<>();
	private String description = "";
	private String usage = "";
	private String permission;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public List<String> getAliases() { return aliases; }
	public String getDescription() { return description; }
	public String getUsage() { return usage; }
	public String getPermission() { return permission; }

	public Command setAliases(List<String> aliases) {
		this.aliases = aliases;
		return this;
	}

	public Command setDescription(String description) {
		this.description = description;
		return this;
	}

	public Command setUsage(String usage) {
		this.usage = usage;
		return this;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
}
