/*
 * Passes the low 16 bits, then the high 16 bits, to ClassVersion; 52 gives 52 and 0.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassVersion

class ClassVersionFactoryImpl : ClassVersionFactory {
    // ClassNode.version is `minor << 16 | major`
    override fun create(version: Int): ClassVersion = ClassVersion(version and 0xFFFF, version ushr 16)
}
