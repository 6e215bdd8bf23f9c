/*
 * Contract turning a ClassNode's packed version int into a ClassVersion.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion

interface ClassVersionFactory {
    fun create(version: Int): ClassVersion
}
