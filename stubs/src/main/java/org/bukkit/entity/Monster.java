// Stand-in of Bukkit's Monster.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Monster extends LivingEntity {
	public Monster(String type, UUID uniqueId, Location location) {
		super(type, uniqueId, location);
	}
}
