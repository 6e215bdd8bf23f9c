/*
 * String helpers: lowercase text the same way in every locale, and turn blank or null text into
 * null.
 */
package com.telralix.cat.bomxray.common.text

import java.util.Locale

object MoreStrings {
    @JvmStatic
    fun lower(value: String): String = value.lowercase(Locale.ENGLISH)

    @JvmStatic
    fun blankToNull(value: String?): String? = if (value.isNullOrBlank()) null else value
}
