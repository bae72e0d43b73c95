// Stand-in of Bukkit's PlayerInventory: the item in the player's hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
	private ItemStack itemInHand = new ItemStack(Material.AIR, 0);

	public ItemStack getItemInHand() { return itemInHand; }
	public void setItemInHand(ItemStack item) { itemInHand = item == null ? new ItemStack(Material.AIR, 0) : item; }
}
