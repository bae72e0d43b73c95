// Stand-in of Bukkit's Slime.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Slime extends LivingEntity {
	public Slime(String type, UUID uniqueId, Location location) {
		super(type, uniqueId, location);
	}
}
