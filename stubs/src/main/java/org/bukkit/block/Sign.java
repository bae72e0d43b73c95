// Stand-in of Bukkit's Sign block state.
package org.bukkit.block;

public interface Sign extends BlockState {
	String[] getLines();
	String getLine(int index);
	void setLine(int index, String line);
}
