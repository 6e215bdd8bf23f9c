/*
 * DOT style values; toString gives the value exactly as Graphviz spells it.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class DefaultStyle(val value: String) {
    FILLED("filled");

    override fun toString() = value
}
