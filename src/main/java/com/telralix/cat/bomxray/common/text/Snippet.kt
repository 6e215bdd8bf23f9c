package com.telralix.cat.bomxray.common.text

object Snippet {
    /**
     * [value] as a block that stands out in a log line.
     */
    fun apply(value: Any): String = "\n----8<----\n$value\n----8<----"
}
