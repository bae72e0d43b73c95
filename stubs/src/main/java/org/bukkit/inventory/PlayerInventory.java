// Stand-in of Bukkit's PlayerInventory: the item in the player's hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
	private ItemStack itemInHand = new ItemStack(Material.AIR);

	public ItemStack getItemInHand() { return itemInHand; }
	public ItemStack getItemInMainHand() { return itemInHand; }
	public ItemStack getItemInOffHand() { return new ItemStack(Material.AIR); } // a 1.8-era player has no off hand
	public void setItemInHand(ItemStack item) { itemInHand = item == null ? new ItemStack(Material.AIR) : item; }
}
