// Stand-in of WorldEdit's Bukkit Selection: a player's selection as two corners.
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;

public class Selection {
	private final Location min, max;

	public Selection(Location min, Location max) {
		this.min = min;
		this.max = max;
	}

	public Location getMinimumPoint() { return min.clone(); }
	public Location getMaximumPoint() { return max.clone(); }
}
