// Stand-in of Bukkit's PlayerLoginEvent.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
	public enum Result { ALLOWED, KICK_OTHER }

	private final InetAddress address;
	private Result result = Result.ALLOWED;
	private String message = "";

	/**
	 * The hostname is discarded; there is no getHostname.
	 */
	public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
		super(player);
		this.address = address;
	}

	public InetAddress getAddress() { return address; }
	/**
	 * Always equals getAddress here, unlike Bukkit.
	 */
	public InetAddress getRealAddress() { return address; }
	public Result getResult() { return result; }
	public String getKickMessage() { return message; }

	public void disallow(Result result, String message) {
		this.result = result;
		this.message = message;
	}
}
