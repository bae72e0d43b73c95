// Stand-in of the WorldEdit plug-in: each player's session with the cuboid selected in it (console line "select").
package com.sk89q.worldedit.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.bukkit.selections.Selection;
import com.sk89q.worldedit.regions.Region;

public class WorldEditPlugin extends JavaPlugin {
	private final Map<UUID, LocalSession> sessions = new HashMap<>();

	public LocalSession getSession(Player player) {
		return sessions.computeIfAbsent(player.getUniqueId(), k -> new LocalSession());
	}

	/** The player's selection, or null when there is none. */
	public Selection getSelection(Player player) {
		World world = getSession(player).getSelectionWorld();
		if (world == null) return null;
		Region region = getSession(player).getSelection(world);
		Vector min = region.getMinimumPoint(), max = region.getMaximumPoint();
		return new Selection(new Location(world, min.getX(), min.getY(), min.getZ()), new Location(world, max.getX(), max.getY(), max.getZ()));
	}
}
