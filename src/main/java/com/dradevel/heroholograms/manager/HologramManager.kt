package com.dradevel.heroholograms.manager

import com.dradevel.heroholograms.HeroHolograms
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Display
import org.bukkit.entity.Interaction
import org.bukkit.entity.ItemDisplay
import org.bukkit.entity.TextDisplay
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f
import java.io.File

/**
 * Keeps holograms.yml and the spawned entities in step. activeDisplays is the membership test for
 * every edit, so a hologram whose world was not loaded at startup stays in the file but cannot be
 * edited, moved or deleted here.
 */
class HologramManager(val plugin: HeroHolograms) {

    private val file = File(plugin.dataFolder, "holograms.yml")
    val config: YamlConfiguration

    // Maps matching our IDs to the spawned entities
    private val activeDisplays = mutableMapOf<String, TextDisplay>()
    private val activeInteractions = mutableMapOf<String, Interaction>()
    private val activeItems = mutableMapOf<String, ItemDisplay>()
    private val animatedItems = mutableMapOf<String, ItemDisplay>()

    init {
        if (!file.exists()) {
            file.parentFile.mkdirs()
            file.createNewFile()
        }
        // The config must be assigned before loadHolograms, which reads it and spawns entities
        // during construction.
        config = YamlConfiguration.loadConfiguration(file)
        loadHolograms()
    }

    // --- Utility: Location to String conversion ---
    private fun locToString(loc: Location): String {
        return "${loc.world.name},${loc.x},${loc.y},${loc.z},${loc.yaw},${loc.pitch}"
    }

    /**
     * Reads the six comma-separated fields written by locToString. Fewer fields or an unknown
     * world give null, and callers then skip the hologram.
     */
    private fun stringToLoc(str: String): Location? {
        val parts = str.split(",")
        if (parts.size < 6) return null
        val world = Bukkit.getWorld(parts[0]) ?: return null
        return Location(world, parts[1].toDouble(), parts[2].toDouble(), parts[3].toDouble(), parts[4].toFloat(), parts[5].toFloat())
    }

    // --- Hologram Actions ---

    fun createHologram(id: String, location: Location, text: String): Boolean {
        val cleanId = id.lowercase()
        // Ids are lowercased, so "Spawn" and "spawn" collide and the second create returns false.
        if (activeDisplays.containsKey(cleanId) || config.contains("holograms.$cleanId")) return false

        config.set("holograms.$cleanId.location", locToString(location))
        config.set("holograms.$cleanId.text", text)
        config.save(file)

        spawnEntities(id, location, text)
        return true
    }

    fun deleteHologram(id: String): Boolean {
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return false

        // Reap the Flashy RAM Cards
        activeDisplays.remove(cleanId)?.remove()
        activeInteractions.remove(cleanId)?.remove()
        activeItems.remove(cleanId)?.remove()
        // animatedItems holds the same entity as activeItems, which already removed it, so only
        // the reference is dropped here.
        animatedItems.remove(cleanId)

        // Gut the file
        config.set("holograms.$cleanId", null)
        config.save(file)
        return true
    }

    fun moveHologram(id: String, newLocation: Location): Boolean {
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return false

        config.set("holograms.$cleanId.location", locToString(newLocation))
        config.save(file)

        // Just delete and recreate the flashy RAM cards at the new location!
        refreshEntities(cleanId)
        return true
    }

    fun setClickAction(id: String, command: String): Boolean {
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return false

        config.set("holograms.$cleanId.action", command)
        config.save(file)

        return true
    }

    fun setScale(id: String, scale: Double): Boolean {
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return false

        config.set("holograms.$cleanId.scale", scale)
        config.save(file)

        refreshEntities(cleanId)
        return true
    }

    fun setItem(id: String, item: ItemStack?, lineNumber: Int = 1, animated: Boolean = false): Boolean {
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return false

        // A null item clears the key, so the respawn shows no item display.
        config.set("holograms.$cleanId.item", item)
        config.set("holograms.$cleanId.itemLine", lineNumber)
        config.set("holograms.$cleanId.itemAnimated", animated)
        config.save(file)

        refreshEntities(cleanId)
        return true
    }

    // --- Line Editing Logic ---

    // Helper to grab the current text and split it into a list
    private fun getLines(id: String): MutableList<String>? {
        // The file stores all lines as one string joined by the two-character sequence
        // backslash-n. Text "a\nb" gives ["a", "b"], and text without the sequence gives a single
        // line.
        val cleanId = id.lowercase()
        if (!activeDisplays.containsKey(cleanId)) return null

        // Grab the raw text from the file
        val rawText = config.getString("holograms.$cleanId.text") ?: return null

        // Split by the literal "\n" sequence and turn it into an editable list
        return rawText.split("\\n").toMutableList()
    }

    // Helper to save the list back to the file and respawn the hologram
    private fun saveLines(id: String, lines: MutableList<String>) {
        val cleanId = id.lowercase()

        // Glue them back together with the literal "\n" sequence
        val newText = lines.joinToString("\\n")
        config.set("holograms.$cleanId.text", newText)
        config.save(file)

        // Reap the old RAM cards and generate the new ones instantly
        refreshEntities(cleanId)
    }

    fun addLine(id: String, text: String): Boolean {
        val lines = getLines(id) ?: return false
        lines.add(text)
        saveLines(id, lines)
        return true
    }

    fun setLine(id: String, lineNumber: Int, text: String): Boolean {
        val lines = getLines(id) ?: return false
        // Line 1 is index 0. Line 0 or a line past the end returns false without saving.
        val index = lineNumber - 1 // Convert 1-based command to 0-based list

        if (index !in lines.indices) return false

        lines[index] = text
        saveLines(id, lines)
        return true
    }

    fun removeLine(id: String, lineNumber: Int): Boolean {
        val lines = getLines(id) ?: return false
        val index = lineNumber - 1

        if (index !in lines.indices) return false

        lines.removeAt(index)
        saveLines(id, lines)
        return true
    }

    // --- Line Shifting Logic ---

    fun swapLines(id: String, line1: Int, line2: Int): Boolean {
        val lines = getLines(id) ?: return false
        val index1 = line1 - 1
        val index2 = line2 - 1

        // Verify both lines actually exist before trying to swap
        if (index1 !in lines.indices || index2 !in lines.indices) return false

        // The programmatic swap
        val temp = lines[index1]
        lines[index1] = lines[index2]
        lines[index2] = temp

        saveLines(id, lines)
        return true
    }

    // --- Entity Spawning & Data Management ---

    private fun refreshEntities(id: String) {
        val cleanId = id.lowercase()
        val locStr = config.getString("holograms.$cleanId.location") ?: return
        val loc = stringToLoc(locStr) ?: return
        val text = config.getString("holograms.$cleanId.text") ?: return

        // Old entities are removed first because spawnEntities overwrites the map entries without
        // removing the entities they held.
        activeDisplays.remove(cleanId)?.remove()
        activeInteractions.remove(cleanId)?.remove()
        activeItems.remove(cleanId)?.remove()
        animatedItems.remove(cleanId)

        spawnEntities(cleanId, loc, text)
    }

    private fun spawnEntities(id: String, loc: Location, textString: String) {
        val cleanId = id.lowercase()

        val scale = config.getDouble("holograms.$cleanId.scale", 1.0).toFloat()
        val itemStack = config.getItemStack("holograms.$cleanId.item")

        // Create the unified Zoom transformation!
        val zoomVector = Vector3f(scale, scale, scale)
        // One uniform scale for every axis. A missing scale defaults to 1.0.
        val zoomScale = Transformation(Vector3f(), Quaternionf(), zoomVector, Quaternionf())

        loc.world.spawn(loc, TextDisplay::class.java) { display ->
            val formattedText = textString.replace("\\n", "<br>")
            display.text(MiniMessage.miniMessage().deserialize(formattedText))
            display.billboard = Display.Billboard.CENTER
            // Alpha 0 makes the text background fully transparent.
            display.backgroundColor = Color.fromARGB(0, 0, 0, 0)
            display.isShadowed = true

            // Apply the scale!
            display.transformation = zoomScale

            activeDisplays[cleanId] = display
        }

        // Air counts as no item, so no ItemDisplay or activeItems entry exists for it.
        if (itemStack != null && !itemStack.type.isAir) {
            loc.world.spawn(loc, ItemDisplay::class.java) { itemDisp ->
                itemDisp.setItemStack(itemStack)
                itemDisp.billboard = Display.Billboard.CENTER

                // Grab their custom rules (or use defaults)
                val lineNumber = config.getInt("holograms.$cleanId.itemLine", 1)
                val shouldAnimate = config.getBoolean("holograms.$cleanId.itemAnimated", false)

                // Count how many lines are in the text to find the exact floor
                // (If there are no newlines, it counts as 1 line)
                val totalLines = textString.split("\\n").size

                // The math: Start high up, then drop down by 0.3 blocks for every line above this one
                val yOffset = (0.3f * totalLines * scale) + (0.5f * scale) - ((lineNumber - 1) * (0.3f * scale))

                // Build a dynamic transformation: Scaled + Mathematically placed!
                val dynamicTransform = Transformation(
                    Vector3f(0f, yOffset, 0f), // Shifts the item up or down!
                    Quaternionf(),
                    zoomVector,                // Same scale as the text
                    Quaternionf()
                )
                // yOffset lifts the item above the text stack. With scale 1 and three lines, line
                // 1 gives 0.9 + 0.5 - 0 = 1.4 blocks and line 3 gives 1.4 - 0.6 = 0.8. Every term
                // grows linearly with scale.
                itemDisp.transformation = dynamicTransform

                activeItems[cleanId] = itemDisp

                // Only animated items are spun by spinItems
                if (shouldAnimate) {
                    // Only these entries are spun by spinItems, while activeItems still owns the
                    // entity for removal.
                    animatedItems[cleanId] = itemDisp
                }
            }
        }

        loc.world.spawn(loc, Interaction::class.java) { interact ->
            interact.interactionWidth = 2.5f * scale
            // The hitbox grows with scale, so at 2.0 it is 5 blocks wide and 3 tall.
            interact.interactionHeight = 1.5f * scale

            val idKey = NamespacedKey(plugin, "holo_id")
            // The listener looks up the action by this value, so it must be the lowercased id used
            // as the config key.
            interact.persistentDataContainer.set(idKey, PersistentDataType.STRING, cleanId)

            activeInteractions[cleanId] = interact
        }
    }

    private fun loadHolograms() {
        val section = config.getConfigurationSection("holograms") ?: return

        for (id in section.getKeys(false)) {
            val locStr = config.getString("holograms.$id.location") ?: continue
            // A missing text still spawns a display showing "Default Text", but the file keeps no
            // text, so line edits on this hologram fail until text is set.
            val text = config.getString("holograms.$id.text") ?: "Default Text"
            val loc = stringToLoc(locStr)

            if (loc != null) {
                spawnEntities(id, loc, text)
            }
        }
        // Counts only holograms whose location resolved. Skipped entries are not logged.
        plugin.logger.info("Loaded ${activeDisplays.size} interactive holograms!")
    }

    fun clearAllEntities() {
        activeDisplays.values.forEach { it.remove() }
        activeDisplays.clear()

        activeInteractions.values.forEach { it.remove() }
        activeInteractions.clear()

        activeItems.values.forEach { it.remove() }
        activeItems.clear()

        // These entities were already removed through activeItems above.
        animatedItems.clear()
    }

    fun spinItems() {
        for (item in animatedItems.values) {
            if (item.isValid && !item.isDead) {
                val transformation = item.transformation

                // Adds 0.1 radians about Y to the right rotation on each call, so the spin speed
                // depends on how often this is called.
                transformation.rightRotation.rotateY(0.1f)

                // Writing the transformation back is what applies the new rotation to the entity.
                item.transformation = transformation
            }
        }
    }

    // --- Live Placeholder Updater ---

    fun updateDynamicHolograms() {
        // Fast fail: Don't even try if PlaceholderAPI isn't running
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return

        // PlaceholderAPI needs a player object to parse personal stats (like %player_name%).
        // We grab the first player online to use as our parser, or the first known offline player if the server is empty.
        val pseudoPlayer = Bukkit.getOnlinePlayers().firstOrNull() ?: Bukkit.getOfflinePlayers().firstOrNull()

        // Each pass re-parses the stored raw text rather than the displayed text, so placeholders
        // keep refreshing. Texts without "%" keep what spawnEntities set.
        for ((id, display) in activeDisplays) {
            if (!display.isValid || display.isDead) continue

            // Pull the exact text from the holograms.yml file
            val rawText = config.getString("holograms.$id.text") ?: continue

            // Only texts containing percentage signs are parsed, to avoid unnecessary lag
            if (rawText.contains("%")) {
                // Convert the %placeholders% into actual values!
                val parsedText = PlaceholderAPI.setPlaceholders(pseudoPlayer, rawText)

                // Re-apply our MiniMessage formatting so your gradients/colors don't break
                val formattedText = parsedText.replace("\\n", "<br>")

                // Snap the updated text onto the floating RAM card
                display.text(MiniMessage.miniMessage().deserialize(formattedText))
            }
        }
    }

    fun getAllHologramIds(): List<String> {
        // Returns every id in the file, including ones skipped at load.
        return config.getConfigurationSection("holograms")?.getKeys(false)?.toList() ?: emptyList()
    }

    fun getHologramLocation(id: String): Location? {
        // Reads from the file, so it answers even for holograms whose entities were never spawned.
        val cleanId = id.lowercase() //Cleaning the ID
        val locStr = config.getString("holograms.$cleanId.location") ?: return null
        return stringToLoc(locStr)
    }
}
