// Stand-in of Bukkit's EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
	public enum DamageCause { ENTITY_ATTACK, PROJECTILE, FALL }

	private final Entity entity;
	private boolean cancelled;

	/**
	 * Cause and damage are discarded; there is no getCause or getDamage here.
	 */
	public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
		this.entity = entity;
	}

	public Entity getEntity() { return entity; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
