// Stand-in for the Paper server API (org.bukkit.util): a display's transformation. Its getters give
// its own JOML objects, so a change to them changes this transformation.
package org.bukkit.util

import org.joml.Quaternionf
import org.joml.Vector3f

class Transformation(val translation: Vector3f, val leftRotation: Quaternionf, val scale: Vector3f, val rightRotation: Quaternionf)
