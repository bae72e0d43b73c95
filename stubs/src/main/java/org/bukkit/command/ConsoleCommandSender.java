// Stand-in of the server console: what it is sent is printed as "[console] text"; it has every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
	public void sendMessage(String message) {
		for (String line : message.split("\n", -1)) Bukkit.getServer().print("[console] " + line);
	}

	public void sendMessage(String[] messages) {
		for (String message : messages) sendMessage(message);
	}

	public String getName() { return "CONSOLE"; }
	public boolean hasPermission(String name) { return true; }
	public boolean isOp() { return true; }
	public Server getServer() { return Bukkit.getServer(); }
}
