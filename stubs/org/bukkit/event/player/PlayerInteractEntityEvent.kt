// Stand-in for the Paper server API (org.bukkit.event.player): a player's right-click on an entity.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity)
