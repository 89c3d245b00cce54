// Stand-in for the Paper server API (org.bukkit.scheduler): repeating tasks run on the server's ticks.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

class BukkitScheduler {
    private class Task(val plugin: Plugin, val task: Runnable, var due: Long, val period: Long)

    private val tasks = mutableListOf<Task>()
    private var currentTick = 0L

    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) {
        tasks += Task(plugin, task, currentTick + delay, period)
    }

    fun cancelTasks(plugin: Plugin) {
        tasks.removeAll { it.plugin === plugin }
    }

    /** One server tick: runs every task that is due, then schedules its next run. */
    fun tick() {
        currentTick++
        for (task in tasks.toList()) {
            if (task.due <= currentTick) {
                task.task.run()
                task.due += task.period
            }
        }
    }
}
