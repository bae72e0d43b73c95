// Stand-in of Bukkit's BlockPhysicsEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
	private boolean cancelled;

	public BlockPhysicsEvent(Block block) {
		super(block);
	}

	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
