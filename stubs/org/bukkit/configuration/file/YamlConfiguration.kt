// Stand-in for the Paper server API (org.bukkit.configuration.file): a ConfigurationSection loaded
// from and saved to a YAML file through SnakeYAML.
package org.bukkit.configuration.file

import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class YamlConfiguration : ConfigurationSection() {
    fun save(file: File) {
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText(Yaml(options).dump(toYaml()))
    }

    companion object {
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            (file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>)?.let(::load)
        }
    }
}
