// Stand-in of Bukkit's Projectile: it knows who shot it (or null).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
	private final LivingEntity shooter;

	public Projectile(String type, LivingEntity shooter, Location location) {
		super(type, UUID.randomUUID(), location);
		this.shooter = shooter;
	}

	public LivingEntity getShooter() {
		return shooter;
	}
}
