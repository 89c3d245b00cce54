// Stand-in for PlaceholderAPI, which no registry here serves: it knows the one placeholder
// %player_name% and leaves all other text as it is.
package me.clip.placeholderapi

import org.bukkit.OfflinePlayer

object PlaceholderAPI {
    fun setPlaceholders(player: OfflinePlayer?, text: String): String =
        player?.name?.let { text.replace("%player_name%", it) } ?: text
}
