// Stand-in for the Paper server API (org.bukkit), which no registry here serves: only the members
// that the plug-in calls, answered by the running stand-in server (stubs/standin).
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler
import java.util.Locale
import java.util.logging.Logger

interface Server {
    val logger: Logger
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
    val onlinePlayers: Collection<Player>
    val offlinePlayers: Array<OfflinePlayer>
    fun getWorld(name: String): World?
    fun getPluginCommand(name: String): PluginCommand?
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean
}

object Bukkit {
    lateinit var server: Server

    fun getWorld(name: String): World? = server.getWorld(name)
    fun getPluginManager(): PluginManager = server.pluginManager
    fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers
    fun getOfflinePlayers(): Array<OfflinePlayer> = server.offlinePlayers
}

interface OfflinePlayer {
    val name: String?
}

class World(val name: String) {
    val entities = mutableListOf<Entity>()

    fun <T : Entity> spawn(location: Location, clazz: Class<T>, function: (T) -> Unit): T {
        val entity = clazz.getConstructor(Location::class.java).newInstance(location.clone())
        function(entity)
        entities += entity
        return entity
    }
}

class Location(val world: World, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f) {
    fun clone() = Location(world, x, y, z, yaw, pitch)

    fun add(x: Double, y: Double, z: Double): Location {
        this.x += x
        this.y += y
        this.z += z
        return this
    }
}

class Color private constructor(val asARGB: Int) {
    companion object {
        /**
         * This stub packs the components without range checks, while Bukkit's Color.fromARGB
         * throws IllegalArgumentException for a value outside 0 to 255.
         */
        fun fromARGB(alpha: Int, red: Int, green: Int, blue: Int) =
            Color((alpha shl 24) or (red shl 16) or (green shl 8) or blue)
    }
}

data class NamespacedKey(val namespace: String, val key: String) {
    /**
     * This stub lower-cases both parts without checking their characters, unlike Bukkit, whose
     * NamespacedKey throws IllegalArgumentException for an invalid key.
     */
    constructor(plugin: Plugin, key: String) : this(plugin.name.lowercase(Locale.ROOT), key.lowercase(Locale.ROOT))
}

enum class Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, APPLE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHER_STAR, DIAMOND_SWORD;

    val isAir get() = this == AIR || this == CAVE_AIR || this == VOID_AIR
}
