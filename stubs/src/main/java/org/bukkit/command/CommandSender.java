// Stand-in of Bukkit's CommandSender.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permission;

public interface CommandSender {
	void sendMessage(String message);
	void sendMessage(String[] messages);
	String getName();
	boolean hasPermission(String name);
	boolean isOp();
	Server getServer();

	default boolean hasPermission(Permission permission) {
		return hasPermission(permission.getName());
	}
}
