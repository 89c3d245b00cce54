/*
 * Starts the hologram plugin. On enable it creates one HologramManager and gives that same
 * instance to the /holo command executor and the click listener. It then starts two repeating
 * tasks on it. On disable it clears the manager's spawned entities.
 */
package com.dradevel.heroholograms

import com.dradevel.heroholograms.command.HoloCommand
import com.dradevel.heroholograms.listener.HoloClickListener
import com.dradevel.heroholograms.manager.HologramManager
import org.bukkit.plugin.java.JavaPlugin

class HeroHolograms : JavaPlugin() {

    lateinit var hologramManager: HologramManager

    override fun onEnable() {
        logger.info("HeroHolograms is powering up...")

        hologramManager = HologramManager(this)

        // Bukkit's getCommand returns null when "holo" is not declared in plugin.yml, and the safe
        // call then skips registering the executor without any error.
        getCommand("holo")?.setExecutor(HoloCommand(this, hologramManager))
        server.pluginManager.registerEvents(HoloClickListener(this, hologramManager), this)

        // Both timers take their delay and period in ticks: spinItems runs every tick after a
        // one-tick delay, and updateDynamicHolograms runs every 20 ticks.
        server.scheduler.runTaskTimer(this, Runnable {
            if (::hologramManager.isInitialized) hologramManager.spinItems()
        }, 1L, 1L)

        server.scheduler.runTaskTimer(this, Runnable {
            if (::hologramManager.isInitialized) hologramManager.updateDynamicHolograms()
        }, 20L, 20L)
    }

    override fun onDisable() {
        logger.info("HeroHolograms shutting down. Deleting TextDisplays to prevent duplicates...")

        if (::hologramManager.isInitialized) {
            hologramManager.clearAllEntities()
        }
    }
}
