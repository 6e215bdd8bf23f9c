package com.telralix.cat.bomxray.java.callflow2

/**
 * Call-graph algorithms: class hierarchy analysis, rapid type analysis, and RTA resolving inherited implementations.
 */
enum class CallflowAlgorithm {
    CHA,
    RTA,
    RTA_PLUS;

    companion object {
        /**
         * Parses a name, ignoring case and surrounding blanks, with `-` for `_`; e.g. `rta-plus`.
         */
        @JvmStatic
        fun parse(value: String): CallflowAlgorithm {
            val name = value.trim().uppercase().replace('-', '_')
            return entries.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown algorithm: $value")
        }
    }
}
