// Stand-in of a Bukkit entity: a type name, a place and a UUID in the stand-in server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Entity implements CommandSender {
	private final String type;
	private final UUID uniqueId;
	private Location location;

	public Entity(String type, UUID uniqueId, Location location) {
		this.type = type;
		this.uniqueId = uniqueId;
		this.location = location;
	}

	public String getName() { return type; }
	public UUID getUniqueId() { return uniqueId; }
	public Location getLocation() { return location.clone(); }
	public World getWorld() { return location.getWorld(); }

	public boolean teleport(Location location) {
		this.location = location.clone();
		return true;
	}

	public void sendMessage(String message) {
	}

	public boolean hasPermission(String name) {
		return false;
	}
}
