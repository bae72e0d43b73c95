// Stand-in of Bukkit's Action (of a PlayerInteractEvent).
package org.bukkit.event.block;

public enum Action {
	LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
