// Stand-in for the Paper server API (org.bukkit.inventory): an item and the player's inventory.
package org.bukkit.inventory

import org.bukkit.Material

class ItemStack(val type: Material)

class PlayerInventory {
    var itemInMainHand = ItemStack(Material.AIR)
}
