// Stand-in of Bukkit's BlockBreakEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
	private boolean cancelled;

	/**
	 * The player is discarded; there is no getPlayer, unlike Bukkit.
	 */
	public BlockBreakEvent(Block block, Player player) {
		super(block);
	}

	public void setExpToDrop(int exp) { }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
