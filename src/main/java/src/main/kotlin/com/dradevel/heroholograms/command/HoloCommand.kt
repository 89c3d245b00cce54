/*
 * Handles every /holo subcommand for players with the admin permission. It matches the first
 * argument against each subcommand, ignoring case, and requires a specific argument count. Each
 * matching branch calls one HologramManager method and turns its boolean result into a green or
 * red chat message. Any input that no branch accepts, including a known word with the wrong number
 * of arguments, falls through to the help text. The "dh convert" branch reads DecentHolograms YAML
 * files, rewrites their text into MiniMessage tags and creates a hologram for each through the
 * same manager call used by "create".
 */
package com.dradevel.heroholograms.command

import com.dradevel.heroholograms.HeroHolograms
import com.dradevel.heroholograms.manager.HologramManager
import java.io.File
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

class HoloCommand(
    private val plugin: HeroHolograms,
    private val hologramManager: HologramManager
) : CommandExecutor {

    /**
     * Returns true on every path, so Bukkit never prints the command's plugin.yml usage line. The
     * valid branches never overlap, because each one is picked by its first word.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Console and command-block senders get no reply at all, since later branches need the
        // sender's location and inventory.
        if (sender !is Player) return true

        if (!sender.hasPermission("heroholograms.admin")) {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED))
            return true
        }

        // For example, "/holo create welcome Hi there" gives the id "welcome" and the text "Hi
        // there". Every argument after the id is joined back together with single spaces.
        if (args.size >= 3 && args[0].equals("create", ignoreCase = true)) {
            val id = args[1]
            val textString = args.drop(2).joinToString(" ")
            // Bukkit's Location.add changes the object it is called on, so the offset of one block
            // above the player's feet is applied to a clone.
            val loc = sender.location.clone().add(0.0, 1.0, 0.0)

            // A false result is reported to the player as an existing ID; no other reason for
            // failure is shown.
            val success = hologramManager.createHologram(id, loc, textString)
            if (success) sender.sendMessage(Component.text("Hologram '$id' created!", NamedTextColor.GREEN))
            else sender.sendMessage(Component.text("A hologram with the ID '$id' already exists!", NamedTextColor.RED))
            return true
        }

        // Exactly two arguments are required, so "/holo delete a b" shows the help text instead of
        // deleting "a".
        if (args.size == 2 && args[0].equals("delete", ignoreCase = true)) {
            val id = args[1]
            val success = hologramManager.deleteHologram(id)
            if (success) sender.sendMessage(Component.text("Hologram '$id' deleted!", NamedTextColor.GREEN))
            else sender.sendMessage(Component.text("Could not find a hologram with the ID '$id'.", NamedTextColor.RED))
            return true
        }

        if (args.size == 2 && args[0].equals("movehere", ignoreCase = true)) {
            val id = args[1]
            val loc = sender.location.clone().add(0.0, 1.0, 0.0)

            val success = hologramManager.moveHologram(id, loc)
            if (success) sender.sendMessage(Component.text("Hologram '$id' moved to your location!", NamedTextColor.GREEN))
            else sender.sendMessage(Component.text("Could not find a hologram with the ID '$id'.", NamedTextColor.RED))
            return true
        }

        if (args.size >= 3 && args[0].equals("setclick", ignoreCase = true)) {
            val id = args[1]
            // Only one leading slash is stripped, so "/spawn" and "spawn" are stored the same way,
            // while "//wand" is stored as "/wand".
            var actionCommand = args.drop(2).joinToString(" ")
            if (actionCommand.startsWith("/")) {
                actionCommand = actionCommand.removePrefix("/")
            }

            val success = hologramManager.setClickAction(id, actionCommand)
            // The slash is added back only in the confirmation text, not in the stored command.
            if (success) sender.sendMessage(Component.text("Hologram '$id' will now run: /${actionCommand}", NamedTextColor.GREEN))
            else sender.sendMessage(Component.text("Could not find a hologram with the ID '$id'.", NamedTextColor.RED))
            return true
        }

        if (args.size >= 3 && args[0].equals("addline", ignoreCase = true)) {
            val id = args[1]
            val text = args.drop(2).joinToString(" ")

            if (hologramManager.addLine(id, text)) {
                sender.sendMessage(Component.text("Line added to '$id'!", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Hologram not found.", NamedTextColor.RED))
            }
            return true
        }

        if (args.size >= 4 && args[0].equals("setline", ignoreCase = true)) {
            val id = args[1]
            // A non-numeric line number is rejected here, before the manager is called. Which
            // numbers are in range is decided by setLine, and its failures share one message.
            val lineNumber = args[2].toIntOrNull()
            val text = args.drop(3).joinToString(" ")

            if (lineNumber == null) {
                sender.sendMessage(Component.text("Please provide a valid line number.", NamedTextColor.RED))
                return true
            }

            if (hologramManager.setLine(id, lineNumber, text)) {
                sender.sendMessage(Component.text("Line $lineNumber updated!", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Hologram not found or line number is too high.", NamedTextColor.RED))
            }
            return true
        }

        // The command takes exactly three arguments: the word, the id and the line number.
        if (args.size == 3 && args[0].equals("removeline", ignoreCase = true)) {
            val id = args[1]
            val lineNumber = args[2].toIntOrNull()

            if (lineNumber == null) {
                sender.sendMessage(Component.text("Please provide a valid line number.", NamedTextColor.RED))
                return true
            }

            if (hologramManager.removeLine(id, lineNumber)) {
                sender.sendMessage(Component.text("Line $lineNumber removed!", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Hologram not found or line number is invalid.", NamedTextColor.RED))
            }
            return true
        }

        if (args.size == 4 && args[0].equals("swaplines", ignoreCase = true)) {
            val id = args[1]
            val line1 = args[2].toIntOrNull()
            val line2 = args[3].toIntOrNull()

            // If either number fails to parse, the branch stops here, and no partial swap is
            // attempted.
            if (line1 == null || line2 == null) {
                sender.sendMessage(Component.text("Please provide two valid line numbers.", NamedTextColor.RED))
                return true
            }

            if (hologramManager.swapLines(id, line1, line2)) {
                sender.sendMessage(Component.text("Lines $line1 and $line2 swapped!", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Hologram not found or a line number is invalid.", NamedTextColor.RED))
            }
            return true
        }

        if (args.size == 3 && args[0].equals("setscale", ignoreCase = true)) {
            val id = args[1]
            val scale = args[2].toDoubleOrNull()

            // For example, "1.5" passes, while "0", "-2" and "abc" all get this error.
            if (scale == null || scale <= 0.0) {
                sender.sendMessage(Component.text("Please provide a valid number greater than 0 (e.g. 1.5).", NamedTextColor.RED))
                return true
            }

            if (hologramManager.setScale(id, scale)) {
                sender.sendMessage(Component.text("Hologram '$id' scaled to $scale!", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Hologram not found.", NamedTextColor.RED))
            }
            return true
        }

        // Only a bare "/holo list" is accepted; any extra word leads to the help text.
        if (args.size == 1 && args[0].equals("list", ignoreCase = true)) {
            val holos = hologramManager.getAllHologramIds()
            if (holos.isEmpty()) {
                sender.sendMessage(Component.text("There are no holograms on this server.", NamedTextColor.RED))
            } else {
                sender.sendMessage(Component.text("--- Active Holograms ---", NamedTextColor.GOLD))
                sender.sendMessage(Component.text(holos.joinToString(", "), NamedTextColor.YELLOW))
            }
            return true
        }

        if (args.size == 2 && args[0].equals("tp", ignoreCase = true)) {
            val id = args[1]
            // A null result means the id is unknown. Otherwise the player is teleported to exactly
            // the location the manager returns.
            val loc = hologramManager.getHologramLocation(id)
            if (loc != null) {
                sender.teleport(loc)
                sender.sendMessage(Component.text("Teleported to hologram '$id'.", NamedTextColor.GREEN))
            } else {
                sender.sendMessage(Component.text("Could not find a hologram with the ID '$id'.", NamedTextColor.RED))
            }
            return true
        }

        if (args.size >= 3 && args[0].equals("setitem", ignoreCase = true)) {
            val id = args[1]
            val action = args[2]
            val lineNum = if (args.size >= 4) args[3].toIntOrNull() ?: 1 else 1
            val animated = if (args.size >= 5) args[4].toBoolean() else false

            if (action.equals("hand", ignoreCase = true)) {
                val itemInHand = sender.inventory.itemInMainHand
                // This check keeps an empty hand from being passed to setItem.
                if (itemInHand.type.isAir) {
                    sender.sendMessage(Component.text("You must be holding an item to use 'hand'!", NamedTextColor.RED))
                    return true
                }
                if (hologramManager.setItem(id, itemInHand, lineNum, animated)) {
                    sender.sendMessage(Component.text("Item added to line $lineNum! Animated: $animated", NamedTextColor.GREEN))
                } else {
                    sender.sendMessage(Component.text("Hologram not found.", NamedTextColor.RED))
                }
            } else if (action.equals("clear", ignoreCase = true)) {
                // Only the id and null are passed, so any line number or flag typed after "clear"
                // is not forwarded.
                if (hologramManager.setItem(id, null)) {
                    sender.sendMessage(Component.text("Item cleared from hologram '$id'!", NamedTextColor.GREEN))
                } else {
                    sender.sendMessage(Component.text("Hologram not found.", NamedTextColor.RED))
                }
            }
            return true
        }

        // Any words after "convert" are ignored.
        if (args.size >= 2 && args[0].equals("dh", ignoreCase = true) && args[1].equals("convert", ignoreCase = true)) {
            // The folder is looked up beside this plugin's own data folder, in a directory named
            // DecentHolograms.
            val dhFolder = File(plugin.dataFolder.parentFile, "DecentHolograms/holograms")
            if (!dhFolder.exists() || !dhFolder.isDirectory) {
                sender.sendMessage(Component.text("Could not find the DecentHolograms folder! Is DH installed?", NamedTextColor.RED))
                return true
            }

            // listFiles returns null on an I/O error, which is treated here as no files. The
            // extension match is case-sensitive, so a ".YML" file is skipped.
            val files = dhFolder.listFiles { file -> file.extension == "yml" } ?: emptyArray()
            // Counts only holograms that were actually created. Skipped files are not counted or
            // reported one by one.
            var count = 0

            // Standard Minecraft color codes mapped to modern MiniMessage tags
            val colorMap = mapOf(
                "&0" to "<black>", "&1" to "<dark_blue>", "&2" to "<dark_green>", "&3" to "<dark_aqua>",
                "&4" to "<dark_red>", "&5" to "<dark_purple>", "&6" to "<gold>", "&7" to "<gray>",
                "&8" to "<dark_gray>", "&9" to "<blue>", "&a" to "<green>", "&b" to "<aqua>", "&c" to "<red>",
                "&d" to "<light_purple>", "&e" to "<yellow>", "&f" to "<white>", "&l" to "<bold>",
                "&m" to "<strikethrough>", "&n" to "<underlined>", "&o" to "<italic>", "&k" to "<obfuscated>",
                "&r" to "<reset>"
            )

            for (file in files) {
                // For example, "Spawn_Board.yml" becomes the id "spawn_board".
                val id = file.nameWithoutExtension.lowercase()
                // IDs already stored under "holograms.<id>" in the manager's config are skipped.
                // Running the conversion again therefore neither duplicates nor overwrites them.
                if (hologramManager.config.contains("holograms.$id")) continue

                val dhConfig = YamlConfiguration.loadConfiguration(file)

                var loc: Location? = null
                // The location is read as "world:x:y:z", so "world:10.5:64:-3" becomes (10.5, 64,
                // -3). Parts after the fourth are ignored. An unknown world or a non-numeric
                // coordinate leaves loc null, and the file is skipped below.
                if (dhConfig.isString("location")) {
                    // isString was checked just above, so the value is present and is a String
                    // here.
                    val locString = dhConfig.getString("location")!!
                    val parts = locString.split(":")
                    if (parts.size >= 4) {
                        val world = Bukkit.getWorld(parts[0])
                        val x = parts[1].toDoubleOrNull()
                        val y = parts[2].toDoubleOrNull()
                        val z = parts[3].toDoubleOrNull()
                        if (world != null && x != null && y != null && z != null) {
                            loc = Location(world, x, y, z)
                        }
                    }
                }

                if (loc == null) continue

                val extractedLines = mutableListOf<String>()
                // Bukkit's getMapList returns an empty list when "pages" is missing. Only the
                // first page is read; later pages are dropped.
                val pagesList = dhConfig.getMapList("pages")

                if (pagesList.isNotEmpty()) {
                    val firstPage = pagesList[0]
                    val linesList = firstPage["lines"] as? List<*>

                    if (linesList != null) {
                        for (lineObj in linesList) {
                            // Line entries that are not maps, or that have no "content" key, are
                            // skipped without affecting the other lines.
                            val lineMap = lineObj as? Map<*, *> ?: continue
                            val content = lineMap["content"]?.toString() ?: continue

                            // 1. Remove animation tags and their closers
                            var cleanContent = content.replace(Regex("<#ANIM:.*?>"), "")
                                .replace("</#ANIM>", "")

                            // 2. Translate DecentHolograms Hex Codes (&#FFFFFF) -> MiniMessage (<#FFFFFF>)
                            cleanContent = cleanContent.replace(Regex("&#([A-Fa-f0-9]{6})")) { matchResult ->
                                "<#${matchResult.groupValues[1]}>"
                            }

                            // 3. Translate standard legacy color codes
                            for ((oldCode, newTag) in colorMap) {
                                // Matching ignores case, so "&A" and "&a" both become <green>. For
                                // example, "&aHi &lthere" becomes "<green>Hi <bold>there".
                                cleanContent = cleanContent.replace(oldCode, newTag, ignoreCase = true)
                            }

                            // For example, "&#FF0000&lSale" becomes "<#FF0000>&lSale" after the
                            // hex step and "<#FF0000><bold>Sale" after the color-map step. The hex
                            // step runs first, so its "&#" prefix is already gone before the map
                            // is applied.
                            extractedLines.add(cleanContent)
                        }
                    }
                }

                // A file whose first page gives no usable lines creates no hologram and is not
                // counted.
                if (extractedLines.isNotEmpty()) {
                    // "\\n" is the two characters backslash and n, not a newline character. It is
                    // the same form a player could type in the text of /holo create.
                    val combinedText = extractedLines.joinToString("\\n")
                    // createHologram returns false when the id already exists, and that file is
                    // then left out of the count.
                    if (hologramManager.createHologram(id, loc, combinedText)) {
                        count++
                    }
                }
            }

            // The message always says "Success", even when the count is 0.
            sender.sendMessage(Component.text("Success! Converted $count holograms and translated all legacy colors to MiniMessage.", NamedTextColor.GREEN))
            return true
        }

        // This help text is reached for no arguments, an unknown subcommand or a wrong argument
        // count.
        sender.sendMessage(Component.text("--- HeroHolograms Help ---", NamedTextColor.AQUA))
        sender.sendMessage(Component.text("Management:", NamedTextColor.YELLOW))
        sender.sendMessage(Component.text("/holo list", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo create <id> <text>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo delete <id>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo tp <id>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo movehere <id>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo dh convert", NamedTextColor.GRAY))

        sender.sendMessage(Component.text(" ", NamedTextColor.GRAY))

        sender.sendMessage(Component.text("Line Editing:", NamedTextColor.YELLOW))
        sender.sendMessage(Component.text("/holo addline <id> <text>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo setline <id> <line#> <text>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo removeline <id> <line#>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo swaplines <id> <line1> <line2>", NamedTextColor.GRAY))

        sender.sendMessage(Component.text(" ", NamedTextColor.GRAY))

        sender.sendMessage(Component.text("Display & Interactivity:", NamedTextColor.YELLOW))
        sender.sendMessage(Component.text("/holo setscale <id> <size>", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo setitem <id> hand/clear [line#] [true/false]", NamedTextColor.GRAY))
        sender.sendMessage(Component.text("/holo setclick <id> <cmd>", NamedTextColor.GRAY))

        return true
    }
}
