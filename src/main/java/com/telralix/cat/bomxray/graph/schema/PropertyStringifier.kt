package com.telralix.cat.bomxray.graph.schema

interface PropertyStringifier {
    /**
     * The string form of [value], or null to omit the property.
     */
    fun stringify(value: Any): String?
}
