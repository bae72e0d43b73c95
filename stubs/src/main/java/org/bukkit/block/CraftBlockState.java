// Stand-in of the server's plain block state, named as the server names its class.
package org.bukkit.block;

import org.bukkit.Material;

public class CraftBlockState implements BlockState {
	final Block block;
	Material type;
	byte data;

	CraftBlockState(Block block) {
		this.block = block;
		this.type = block.type;
		this.data = block.data;
	}

	public boolean update(boolean force) {
		return update(force, true);
	}

	public boolean update(boolean force, boolean applyPhysics) {
		if (!force && block.type != type) return false;
		block.setType(type, applyPhysics);
		block.data = data;
		return true;
	}
}
