// Stand-in server: does the server's part for the plug-in and no more. It loads the plug-in from
// its plugin.yml, has one world "world" and one online player, and reads console lines from
// standard input (see README.md). Every message the player gets and every log line goes to [out].
package standin

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Display
import org.bukkit.entity.Entity
import org.bukkit.entity.Interaction
import org.bukkit.entity.ItemDisplay
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.Locale
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class StandInServer(private val folder: File, private val out: (String) -> Unit = ::println) : Server {
    override val logger = logger("")
    override val pluginManager = PluginManager()
    override val scheduler = BukkitScheduler()
    val world = World("world")
    val player = Player("Steve", Location(world, 0.0, 64.0, 0.0), out).apply { isOp = true }
    override val onlinePlayers get() = listOf(player)
    override val offlinePlayers get() = arrayOf<OfflinePlayer>(player)
    private val commands = mutableMapOf<String, PluginCommand>()
    private var plugin: JavaPlugin? = null

    private val console = object : CommandSender {
        override fun sendMessage(message: Component) = out(plain(message))
        override fun hasPermission(name: String) = true
    }

    init {
        Bukkit.server = this
        // Registers an empty plug-in named PlaceholderAPI, so getPlugin("PlaceholderAPI") always
        // finds it. A Paper server has it only when that plug-in is installed.
        pluginManager.plugins += object : Plugin {
            override val name = "PlaceholderAPI"
        }
    }

    /**
     * Only the world named "world" exists, so any other name gives null. A Paper server usually
     * also loads world_nether and world_the_end.
     */
    override fun getWorld(name: String) = world.takeIf { it.name == name }

    override fun getPluginCommand(name: String) = commands[name]

    override fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.split(" ")
        val command = commands[words[0].lowercase(Locale.ROOT)]
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: ${words[0]}"))
            return false
        }
        return command.execute(sender, words[0], words.drop(1).toTypedArray())
    }

    /** Loads the plug-in that plugin.yml names, registers its commands and permissions, and enables it. */
    fun enable() {
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any?>>(it) }
        val name = description["name"].toString()
        val plugin = Class.forName(description["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, name, File(folder, "plugins/$name"), logger("[$name] "))
        (description["commands"] as? Map<*, *>)?.keys?.forEach { commands[it.toString()] = PluginCommand(it.toString(), plugin) }
        (description["permissions"] as? Map<*, *>)?.forEach { (permission, settings) ->
            pluginManager.permissions[permission.toString()] = (settings as? Map<*, *>)?.get("default")?.toString() ?: "op"
        }
        pluginManager.plugins += plugin
        this.plugin = plugin
        plugin.onEnable()
    }

    fun disable() {
        val plugin = plugin ?: return
        plugin.onDisable()
        scheduler.cancelTasks(plugin)
        pluginManager.disablePlugin(plugin)
        commands.values.removeAll { it.plugin === plugin }
        this.plugin = null
    }

    /** Runs one console line; false once the server stops. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        when {
            line.startsWith("/") -> player.performCommand(line.substring(1))
            // Ticks happen only through this console line, one scheduler tick per repeat. A Paper
            // server ticks by itself, about twenty times a second.
            words[0] == "tick" -> repeat(words.getOrNull(1)?.toInt() ?: 1) { scheduler.tick() }
            words[0] == "entities" -> world.entities.forEachIndexed { index, entity -> out("${index + 1} ${describe(entity)}") }
            words[0] == "click" -> pluginManager.callEvent(PlayerInteractEntityEvent(player, world.entities[words[1].toInt() - 1]))
            words[0] == "hold" -> player.inventory.itemInMainHand = ItemStack(Material.valueOf(words[1].uppercase(Locale.ROOT)))
            words[0] == "goto" -> player.location = Location(world, words[1].toDouble(), words[2].toDouble(), words[3].toDouble())
            words[0] == "op" || words[0] == "deop" -> player.isOp = words[0] == "op"
            words[0] == "reload" -> disable().also { enable() }
            words[0] == "stop" -> disable().also { return false }
            line.isNotBlank() -> dispatchCommand(console, line.trim())
        }
        return true
    }

    private fun describe(entity: Entity): String {
        val location = entity.location
        val text = StringBuilder("${entity.javaClass.simpleName} ${location.world.name} ${location.x} ${location.y} ${location.z}")
        if (entity is TextDisplay) text.append(" text=\"${plain(entity.text()).replace("\n", "\\n")}\"")
        if (entity is ItemDisplay) text.append(" item=${entity.getItemStack()?.type}")
        if (entity is Display) entity.transformation.run {
            text.append(" translation=${numbers(translation.x, translation.y, translation.z)} scale=${numbers(scale.x, scale.y, scale.z)}")
            text.append(" rightRotation=${numbers(rightRotation.x, rightRotation.y, rightRotation.z, rightRotation.w)}")
        }
        if (entity is Interaction) text.append(" width=${entity.interactionWidth} height=${entity.interactionHeight}")
        return text.toString()
    }

    private fun numbers(vararg values: Float) = values.joinToString(",", "(", ")") { "%.2f".format(Locale.ROOT, it) }

    private fun plain(message: Component) = PlainTextComponentSerializer.plainText().serialize(message)

    private fun logger(prefix: String) = Logger.getAnonymousLogger().apply {
        useParentHandlers = false
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) = out(prefix + record.message)
            override fun flush() {}
            override fun close() {}
        })
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(File(args.firstOrNull() ?: "target/server"))
    server.enable()
    while (true) {
        val line = readLine() ?: break
        try {
            if (!server.run(line)) return
        } catch (e: Exception) {
            println("Error in '$line': $e")
        }
    }
    server.disable()
}
