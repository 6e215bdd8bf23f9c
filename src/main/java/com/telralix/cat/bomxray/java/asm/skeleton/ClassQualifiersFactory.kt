/*
 * Contract mapping a class's access bits to Qualifiers.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers

interface ClassQualifiersFactory {
    fun create(access: Int): Qualifiers
}
