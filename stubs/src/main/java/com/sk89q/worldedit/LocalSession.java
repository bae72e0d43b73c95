// Stand-in of WorldEdit's LocalSession: a player's selection (its world is the Bukkit world here).
package com.sk89q.worldedit;

import org.bukkit.World;

import com.sk89q.worldedit.regions.Region;

public class LocalSession {
	private World world;
	private Region region;

	/** What the stand-in server's console line "select" does. */
	public void select(World world, Vector pos1, Vector pos2) {
		this.world = world;
		this.region = new Region(pos1, pos2);
	}

	public World getSelectionWorld() { return world; }

	public Region getSelection(World world) {
		if (world != this.world) throw new IllegalStateException("No selection in " + world.getName());
		return region;
	}
}
