// Stand-in of a Bukkit player: what it is sent is printed as "[NAME] text"; it has the permissions that perm/op gave it.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements OfflinePlayer {
	private final String name;
	private String displayName;
	private InetSocketAddress address;
	private boolean online, op;
	private long firstPlayed;
	private final Map<String, Boolean> permissions = new HashMap<>();
	private final PlayerInventory inventory = new PlayerInventory();

	public Player(String name, Location location) {
		super("PLAYER", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
		this.name = name;
		this.displayName = name;
	}

	public Player(String name, UUID id, Location location) {
		super("PLAYER", id, location);
		this.name = name;
		this.displayName = name;
	}

	@Override
	public String getName() { return name; }
	public String getDisplayName() { return displayName; }
	public InetSocketAddress getAddress() { return address; }
	public void setAddress(InetSocketAddress address) { this.address = address; }
	public boolean isOnline() { return online; }
	public void setOnline(boolean online) { this.online = online; }
	public boolean hasPlayedBefore() { return firstPlayed != 0; }
	public long getFirstPlayed() { return firstPlayed; }
	public void setFirstPlayed(long firstPlayed) { this.firstPlayed = firstPlayed; }
	public void setOp(boolean op) { this.op = op; }
	public PlayerInventory getInventory() { return inventory; }
	public ItemStack getItemInHand() { return inventory.getItemInHand(); }
	public void setItemInHand(ItemStack item) { inventory.setItemInHand(item); }

	@Override
	public void sendMessage(String message) {
		// a player's client shows each line of a message as a chat line of its own
		for (String line : message.split("\n", -1)) Bukkit.getServer().print("[" + name + "] " + line);
	}

	@Override
	public boolean hasPermission(String node) {
		// An op has every node here, even one set to false; in Bukkit an explicit false still
		// denies, and op only grants nodes whose default allows ops.
		return op || permissions.getOrDefault(node.toLowerCase(), false);
	}

	public void setPermission(String node, boolean value) {
		permissions.put(node.toLowerCase(), value);
	}

	/**
	 * Location, volume and pitch are ignored; only the sound's name is printed.
	 */
	public void playSound(Location location, Sound sound, float volume, float pitch) {
		Bukkit.getServer().print("[" + name + "] (sound " + sound + ")");
	}
}
