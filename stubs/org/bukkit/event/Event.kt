// Stand-in for the Paper server API (org.bukkit.event): listeners and their handler methods.
package org.bukkit.event

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler

interface Listener
