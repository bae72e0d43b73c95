// Stand-in of Bukkit's BlockState: a copy of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
	Block getBlock();
	Material getType();
	void setType(Material type);
	byte getRawData();
	World getWorld();
	Location getLocation();
	boolean update();
	boolean update(boolean force);
	boolean update(boolean force, boolean applyPhysics);
}
