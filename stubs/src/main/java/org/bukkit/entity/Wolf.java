// Stand-in of Bukkit's Wolf.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Wolf extends LivingEntity {
	private final boolean angry;
	private final Player owner;

	public Wolf(String type, UUID uniqueId, Location location, boolean angry, Player owner) {
		super(type, uniqueId, location);
		this.angry = angry;
		this.owner = owner;
	}

	public boolean isAngry() { return angry; }
	/**
	 * The owner is a Player here, an AnimalTamer in Bukkit.
	 */
	public Player getOwner() { return owner; }
}
