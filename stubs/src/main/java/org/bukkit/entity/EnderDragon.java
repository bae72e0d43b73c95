// Stand-in of Bukkit's EnderDragon.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity {
	public EnderDragon(String type, UUID uniqueId, Location location) {
		super(type, uniqueId, location);
	}
}
