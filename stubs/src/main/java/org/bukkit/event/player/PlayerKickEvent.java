// Stand-in of Bukkit's PlayerKickEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
	private String leaveMessage, reason;
	private boolean cancelled;

	public PlayerKickEvent(Player player, String reason, String leaveMessage) {
		super(player);
		this.reason = reason;
		this.leaveMessage = leaveMessage;
	}

	public String getReason() { return reason; }
	public void setReason(String reason) { this.reason = reason; }
	public String getLeaveMessage() { return leaveMessage; }
	public void setLeaveMessage(String leaveMessage) { this.leaveMessage = leaveMessage; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
