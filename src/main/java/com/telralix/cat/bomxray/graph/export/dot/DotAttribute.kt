package com.telralix.cat.bomxray.graph.export.dot

/**
 * A DOT attribute, named by [key].
 */
interface DotAttribute {
    val key: String
}
