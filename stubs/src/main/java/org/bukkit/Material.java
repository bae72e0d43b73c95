// Stand-in of Bukkit's Material (1.8-era: numeric ids beside the names); only a few blocks and items.
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAND(12), GLASS(20), PISTON_EXTENSION(34), PISTON_MOVING_PIECE(36),
	TORCH(50), SIGN_POST(63), WALL_SIGN(68), REDSTONE_LAMP_OFF(123), REDSTONE_LAMP_ON(124), REDSTONE_BLOCK(152),
	DIAMOND_SWORD(276), STICK(280), SIGN(323), REDSTONE(331), WOOD_AXE(271);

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

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) return material;
		}
		return null;
	}

	public static Material getMaterial(String name) {
		try {
			return valueOf(name.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Material matchMaterial(String name) {
		try {
			return getMaterial(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			return getMaterial(name);
		}
	}
}
