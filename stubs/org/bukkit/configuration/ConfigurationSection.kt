// Stand-in for the Paper server API (org.bukkit.configuration): a YAML file read and written through
// SnakeYAML, addressed by dotted paths into nested sections. An ItemStack is saved as a map marked
// with "==", as the server does, and read back as an ItemStack.
package org.bukkit.configuration

import org.bukkit.Material
import org.bukkit.inventory.ItemStack

open class ConfigurationSection {
    private val values = LinkedHashMap<String, Any?>()

    fun getKeys(deep: Boolean): Set<String> = values.keys

    fun get(path: String): Any? {
        val key = path.substringAfterLast('.')
        val parent = if ('.' in path) get(path.substringBeforeLast('.')) as? ConfigurationSection else this
        return parent?.values?.get(key)
    }

    /** Sets the value at [path], making the sections on the way; null removes the key. */
    fun set(path: String, value: Any?) {
        val key = path.substringBefore('.')
        if ('.' in path) {
            val child = values[key] as? ConfigurationSection ?: ConfigurationSection().also { values[key] = it }
            child.set(path.substringAfter('.'), value)
        } else if (value == null) {
            values.remove(key)
        } else {
            values[key] = if (value is Map<*, *>) fromYaml(value) else value
        }
    }

    fun contains(path: String) = get(path) != null

    fun isString(path: String) = get(path) is String

    fun getString(path: String) = get(path)?.toString()

    fun getInt(path: String, def: Int) = (get(path) as? Number)?.toInt() ?: def

    fun getDouble(path: String, def: Double) = (get(path) as? Number)?.toDouble() ?: def

    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def

    fun getMapList(path: String): List<Map<*, *>> = (get(path) as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

    fun getConfigurationSection(path: String) = get(path) as? ConfigurationSection

    fun getItemStack(path: String) = get(path) as? ItemStack

    /** Sets each top-level key of a map read from YAML. */
    protected fun load(map: Map<*, *>) = apply { map.forEach { (key, value) -> set(key.toString(), value) } }

    protected fun toYaml(): Map<String, Any?> = values.mapValues { (_, value) ->
        when (value) {
            is ConfigurationSection -> value.toYaml()
            is ItemStack -> mapOf(ITEM_MARK to ItemStack::class.java.name, "type" to value.type.name)
            else -> value
        }
    }

    private companion object {
        const val ITEM_MARK = "=="

        fun fromYaml(map: Map<*, *>): Any =
            if (map[ITEM_MARK] == ItemStack::class.java.name) ItemStack(Material.valueOf(map["type"].toString()))
            else ConfigurationSection().load(map)
    }
}
