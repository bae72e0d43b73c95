// Stand-in of Bukkit's PlayerKickEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Not Cancellable and no setReason here, unlike Bukkit.
 */
public class PlayerKickEvent extends PlayerEvent {
	private String leaveMessage, reason;

	public PlayerKickEvent(Player player, String reason, String leaveMessage) {
		super(player);
		this.reason = reason;
		this.leaveMessage = leaveMessage;
	}

	public String getReason() { return reason; }
	public String getLeaveMessage() { return leaveMessage; }
	public void setLeaveMessage(String leaveMessage) { this.leaveMessage = leaveMessage; }
}
