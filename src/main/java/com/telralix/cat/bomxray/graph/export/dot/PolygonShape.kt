/*
 * DOT node shapes; toString gives the Graphviz shape name.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class PolygonShape(val value: String) {
    BOX("box");

    override fun toString() = value
}
