// Stand-in of Bukkit's OfflinePlayer.
package org.bukkit;

public interface OfflinePlayer {
	String getName();
	boolean isOnline();
	boolean hasPlayedBefore();
	long getFirstPlayed();
}
