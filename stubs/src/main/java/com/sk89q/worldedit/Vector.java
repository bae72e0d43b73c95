// Stand-in of WorldEdit's Vector: a point of a selection (the stand-in Bukkit vector's members serve it).
package com.sk89q.worldedit;

public class Vector extends org.bukkit.util.Vector {
	public Vector(double x, double y, double z) {
		super(x, y, z);
	}
}
