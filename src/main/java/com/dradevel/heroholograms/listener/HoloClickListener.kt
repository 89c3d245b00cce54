package com.dradevel.heroholograms.listener

import com.dradevel.heroholograms.HeroHolograms
import com.dradevel.heroholograms.manager.HologramManager
import org.bukkit.NamespacedKey
import org.bukkit.entity.Interaction
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.persistence.PersistentDataType

/**
 * Handles right-clicks on hologram hitboxes and runs the stored action command for the hologram
 * that was clicked.
 */
class HoloClickListener(
    private val plugin: HeroHolograms,
    private val hologramManager: HologramManager
) : Listener {

    @EventHandler
    fun onHologramClick(event: PlayerInteractEntityEvent) {
        val clickedEntity = event.rightClicked
        val player = event.player

        // 1. Check if the entity is an Interaction (our invisible hitbox)
        if (clickedEntity !is Interaction) return

        // 2. Read the Hologram ID we hid in the PersistentDataContainer
        val idKey = NamespacedKey(plugin, "holo_id")
        val pdc = clickedEntity.persistentDataContainer

        // Interactions without this tag are ignored. The tag is written in
        // HologramManager.spawnEntities under the same "holo_id" key, so both names must match.
        if (pdc.has(idKey, PersistentDataType.STRING)) {
            val holoId = pdc.get(idKey, PersistentDataType.STRING) ?: return

            // 3. Fetch the action command from the file
            val actionCommand = hologramManager.config.getString("holograms.$holoId.action")

            // 4. Execute if it is not empty
            if (!actionCommand.isNullOrEmpty()) {
                // The command runs as the clicking player, so that player's permissions apply. A
                // missing or empty action does nothing.
                player.performCommand(actionCommand)
            }
        }
    }
}
