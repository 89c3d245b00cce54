// Stand-in for the Paper server API (org.bukkit.persistence): values kept on an entity by key.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<T : Any> private constructor(val type: Class<T>) {
    companion object {
        val STRING = PersistentDataType(String::class.java)
    }
}

class PersistentDataContainer {
    private val values = mutableMapOf<NamespacedKey, Any>()

    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) {
        values[key] = value
    }

    fun has(key: NamespacedKey, type: PersistentDataType<*>) = type.type.isInstance(values[key])

    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? = if (has(key, type)) type.type.cast(values[key]) else null
}
