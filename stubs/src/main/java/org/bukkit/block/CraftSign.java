// Stand-in of the server's sign block state: its lines are written back by update().
package org.bukkit.block;

public class CraftSign extends CraftBlockState implements Sign {
	private final String[] lines;

	CraftSign(Block block) {
		super(block);
		lines = block.lines.clone();
	}

	public String[] getLines() { return lines.clone(); }
	public String getLine(int index) { return lines[index]; }
	public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

	@Override
	public boolean update(boolean force, boolean applyPhysics) {
		if (!super.update(force, applyPhysics)) return false;
		block.lines = lines.clone();
		return true;
	}
}
