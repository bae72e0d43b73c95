// Stand-in of a Bukkit world: a name, a UUID and the blocks that were set in it (all others are air).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
	private final String name;
	private final UUID uid;
	private final Map<String, Block> blocks = new HashMap<>();

	public World(String name) {
		this.name = name;
		this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() { return name; }
	public UUID getUID() { return uid; }

	public Block getBlockAt(int x, int y, int z) {
		return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
	}

	public Location getSpawnLocation() {
		return new Location(this, 0.5, 64, 0.5);
	}

	/** The time of day: the ticks passed since the server started, in a day of 24000. */
	public long getTime() {
		return Bukkit.getScheduler().getCurrentTick() % 24000;
	}

	/** The y of the highest block that is not air at the location's x and z (0 where none was set). */
	public int getHighestBlockYAt(Location location) {
		int highest = 0;
		for (Block block : blocks.values()) {
			if (block.getX() == location.getBlockX() && block.getZ() == location.getBlockZ() && block.getType() != Material.AIR && block.getY() > highest) highest = block.getY();
		}
		return highest;
	}

	public void playSound(Location location, Sound sound, float volume, float pitch) {
		Bukkit.getServer().print("[" + name + "] (sound " + sound + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + ")");
	}
}
