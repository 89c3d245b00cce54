// Stand-in for the Paper server API (org.bukkit.entity): the entities that the plug-in spawns and
// the player, with only the members that the plug-in calls.
package org.bukkit.entity

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.command.CommandSender
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f

abstract class Entity(val location: Location) {
    val persistentDataContainer = PersistentDataContainer()
    var isValid = true
        private set
    val isDead get() = !isValid

    fun remove() {
        isValid = false
        location.world.entities.remove(this)
    }
}

abstract class Display(location: Location) : Entity(location) {
    enum class Billboard { FIXED, CENTER }

    var billboard = Billboard.FIXED

    // The getter gives a copy, as the server does: a change reaches the entity only through the setter.
    var transformation = Transformation(Vector3f(), Quaternionf(), Vector3f(1f), Quaternionf())
        get() = Transformation(Vector3f(field.translation), Quaternionf(field.leftRotation), Vector3f(field.scale), Quaternionf(field.rightRotation))
}

class TextDisplay(location: Location) : Display(location) {
    private var text: Component = Component.empty()
    var backgroundColor: Color? = null
    var isShadowed = false

    fun text() = text

    fun text(text: Component) {
        this.text = text
    }
}

class ItemDisplay(location: Location) : Display(location) {
    private var itemStack: ItemStack? = null

    fun getItemStack() = itemStack

    fun setItemStack(item: ItemStack?) {
        itemStack = item
    }
}

class Interaction(location: Location) : Entity(location) {
    var interactionWidth = 1f
    var interactionHeight = 1f
}

/** The online player; its messages go to [out] as plain text. */
class Player(override val name: String, var location: Location, private val out: (String) -> Unit) : OfflinePlayer, CommandSender {
    val inventory = PlayerInventory()
    var isOp = false

    fun teleport(location: Location): Boolean {
        this.location = location.clone()
        return true
    }

    fun performCommand(command: String): Boolean {
        Bukkit.server.logger.info("$name issued server command: /$command")
        return Bukkit.server.dispatchCommand(this, command)
    }

    // A permission that no plugin.yml declares is given to operators only.
    override fun hasPermission(name: String) = when (Bukkit.getPluginManager().permissions[name] ?: "op") {
        "true" -> true
        "op" -> isOp
        "not op" -> !isOp
        else -> false
    }

    override fun sendMessage(message: Component) = out(PlainTextComponentSerializer.plainText().serialize(message))
}
