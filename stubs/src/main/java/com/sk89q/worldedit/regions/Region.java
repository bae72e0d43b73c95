// Stand-in of WorldEdit's Region: the cuboid between two selected points.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.Vector;

/**
 * Unlike WorldEdit, where Region is an interface, this stub is a concrete cuboid class.
 */
public class Region {
	private final Vector min, max;

	public Region(Vector pos1, Vector pos2) {
		min = new Vector(Math.min(pos1.getX(), pos2.getX()), Math.min(pos1.getY(), pos2.getY()), Math.min(pos1.getZ(), pos2.getZ()));
		max = new Vector(Math.max(pos1.getX(), pos2.getX()), Math.max(pos1.getY(), pos2.getY()), Math.max(pos1.getZ(), pos2.getZ()));
	}

	public Vector getMinimumPoint() { return min; }
	public Vector getMaximumPoint() { return max; }
}
