// Stand-in of Bukkit's Rabbit.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Rabbit extends LivingEntity {
	/**
	 * Only two of Bukkit's rabbit types are defined here.
	 */
	public enum Type { BROWN, THE_KILLER_BUNNY }

	private final Type rabbitType;

	public Rabbit(String type, UUID uniqueId, Location location, Type rabbitType) {
		super(type, uniqueId, location);
		this.rabbitType = rabbitType;
	}

	public Type getRabbitType() {
		return rabbitType;
	}
}
