package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Label

/**
 * Names ASM labels for diagnostics.
 */
fun interface LabelResolver {
    fun apply(label: Label): String
}
