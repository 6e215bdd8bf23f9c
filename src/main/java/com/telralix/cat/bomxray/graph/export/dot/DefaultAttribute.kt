/*
 * Standard DOT attributes, each carrying its lower-case key as Graphviz spells it.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class DefaultAttribute(override val key: String) : DotAttribute {
    ID("id"),
    SHAPE("shape"),
    STYLE("style"),
    FILLCOLOR("fillcolor"),
    LABEL("label"),
    XLABEL("xlabel"),
}
