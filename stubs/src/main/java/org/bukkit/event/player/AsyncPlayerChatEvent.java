// Stand-in of Bukkit's AsyncPlayerChatEvent.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
	private String message, format = "<%1$s> %2$s";
	private final Set<Player> recipients;
	private boolean cancelled;

	/**
	 * The async flag is ignored and there is no setFormat, unlike Bukkit.
	 */
	public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
		super(who);
		this.message = message;
		this.recipients = players;
	}

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getFormat() { return format; }
	public Set<Player> getRecipients() { return recipients; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
