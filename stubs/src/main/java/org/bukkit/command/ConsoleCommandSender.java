// Stand-in of the server console: what it is sent is printed as "[console] text"; it has every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
	public void sendMessage(String message) {
		for (String line : message.split("\n", -1)) Bukkit.getServer().print("[console] " + line);
	}

	public String getName() { return "CONSOLE"; }
	public boolean hasPermission(String name) { return true; }
}
