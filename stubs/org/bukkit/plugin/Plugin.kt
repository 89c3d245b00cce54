// Stand-in for the Paper server API (org.bukkit.plugin): loaded plug-ins, their permissions and
// their event handlers.
package org.bukkit.plugin

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import java.lang.reflect.Method

interface Plugin {
    val name: String
}

class PluginManager {
    val plugins = mutableListOf<Plugin>()

    /** Permission name to its default in plugin.yml: true, false, op or not op. */
    val permissions = mutableMapOf<String, String>()
    private val handlers = mutableListOf<Triple<Plugin, Listener, Method>>()

    fun getPlugin(name: String) = plugins.find { it.name == name }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.methods) {
            if (method.isAnnotationPresent(EventHandler::class.java) && method.parameterCount == 1) {
                handlers += Triple(plugin, listener, method)
            }
        }
    }

    fun callEvent(event: Any) {
        for ((_, listener, method) in handlers.toList()) {
            if (method.parameterTypes[0].isInstance(event)) method.invoke(listener, event)
        }
    }

    fun disablePlugin(plugin: Plugin) {
        handlers.removeAll { it.first === plugin }
        plugins.remove(plugin)
    }
}
