/*
 * X11 color names for DOT; toString gives the name itself.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class X11Color(val value: String) {
    GRAY("gray"),
    PINK("pink");

    override fun toString() = value
}
