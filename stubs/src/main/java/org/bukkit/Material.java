// Stand-in of Bukkit's Material (1.8-era: numeric ids beside the names); only a few blocks and items.
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), GLASS(20), PISTON_EXTENSION(34), PISTON_MOVING_PIECE(36),
	SIGN_POST(63), WALL_SIGN(68), REDSTONE_LAMP_OFF(123), REDSTONE_LAMP_ON(124), REDSTONE_BLOCK(152),
	STICK(280);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public boolean isBlock() {
		return id < 256;
	}
}
