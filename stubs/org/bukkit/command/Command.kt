// Stand-in for the Paper server API (org.bukkit.command): commands that plugin.yml declares.
package org.bukkit.command

import net.kyori.adventure.text.Component
import org.bukkit.plugin.Plugin

interface CommandSender {
    fun sendMessage(message: Component)
    fun hasPermission(name: String): Boolean
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

open class Command(val name: String)

class PluginCommand(name: String, val plugin: Plugin) : Command(name) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /**
     * A false result sends no usage message here, unlike Bukkit.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>) =
        executor?.onCommand(sender, this, label, args) ?: false
}
