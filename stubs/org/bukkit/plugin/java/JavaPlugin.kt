// Stand-in for the Paper server API (org.bukkit.plugin.java): the base of a plug-in's main class,
// which the stand-in server creates from plugin.yml and then hands its server, name and folder.
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.plugin.Plugin
import java.io.File
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    override lateinit var name: String
    lateinit var dataFolder: File
        private set
    lateinit var logger: Logger
        private set

    fun init(server: Server, name: String, dataFolder: File, logger: Logger) {
        this.server = server
        this.name = name
        this.dataFolder = dataFolder
        this.logger = logger
    }

    fun getCommand(name: String): PluginCommand? = server.getPluginCommand(name)?.takeIf { it.plugin === this }

    open fun onEnable() {}

    open fun onDisable() {}
}
