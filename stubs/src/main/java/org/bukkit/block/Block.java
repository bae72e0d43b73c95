// Stand-in of a Bukkit block: a place in a stand-in world with a material, a data byte and, for signs, four lines.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.block.BlockPhysicsEvent;

public class Block {
	private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
	private final World world;
	private final int x, y, z;
	Material type = Material.AIR;
	byte data;
	String[] lines = {"", "", "", ""};

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public Location getLocation() { return new Location(world, x, y, z); }
	public Material getType() { return type; }
	public int getTypeId() { return type.getId(); }
	public byte getData() { return data; }

	public void setType(Material type) {
		setType(type, true);
	}

	public void setType(Material type, boolean applyPhysics) {
		this.type = type;
		this.data = 0;
		if (applyPhysics) {
			for (int[] face : FACES) getRelative(face[0], face[1], face[2]).physics();
		}
	}

	/** A face neighbour was set with physics: unless the event is cancelled, a lamp lights if a redstone block is beside it, else goes out. */
	private void physics() {
		BlockPhysicsEvent event = new BlockPhysicsEvent(this);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled() || (type != Material.REDSTONE_LAMP_OFF && type != Material.REDSTONE_LAMP_ON)) return;
		boolean powered = false;
		for (int[] face : FACES) powered |= getRelative(face[0], face[1], face[2]).type == Material.REDSTONE_BLOCK;
		type = powered ? Material.REDSTONE_LAMP_ON : Material.REDSTONE_LAMP_OFF;
	}

	public void setData(byte data) {
		this.data = data;
	}

	public Block getRelative(int modX, int modY, int modZ) {
		return world.getBlockAt(x + modX, y + modY, z + modZ);
	}

	public BlockState getState() {
		return type == Material.SIGN_POST || type == Material.WALL_SIGN ? new CraftSign(this) : new CraftBlockState(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y && ((Block) o).z == z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return world.getName() + " " + x + " " + y + " " + z + " " + type + " " + data;
	}
}
