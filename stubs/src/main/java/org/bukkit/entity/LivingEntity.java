// Stand-in of Bukkit's LivingEntity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
	public LivingEntity(String type, UUID uniqueId, Location location) {
		super(type, uniqueId, location);
	}
}
