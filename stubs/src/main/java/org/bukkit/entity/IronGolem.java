// Stand-in of Bukkit's IronGolem.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class IronGolem extends LivingEntity {
	private final boolean playerCreated;

	public IronGolem(String type, UUID uniqueId, Location location, boolean playerCreated) {
		super(type, uniqueId, location);
		this.playerCreated = playerCreated;
	}

	public boolean isPlayerCreated() { return playerCreated; }
	/**
	 * Never has a target here; Bukkit returns the current one.
	 */
	public LivingEntity getTarget() { return null; }
}
