// Stand-in of Bukkit's BlockState: a copy of a block that update() writes back.
package org.bukkit.block;

public interface BlockState {
	boolean update(boolean force);
	boolean update(boolean force, boolean applyPhysics);
}
