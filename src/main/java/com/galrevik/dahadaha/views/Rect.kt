/*
 * Holds an immutable integer rectangle with derived width and height, equality over all four edges
 * and a matching hash; toString prints it as [(left; top) - (right; bottom)].
 */
package com.galrevik.dahadaha.views

class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int) {

    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Rect) return false
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom
    }

    override fun hashCode(): Int = ((left * 85 + top) * 85 + right) * 85 + bottom

    override fun toString(): String = "[($left; $top) - ($right; $bottom)]"
}
