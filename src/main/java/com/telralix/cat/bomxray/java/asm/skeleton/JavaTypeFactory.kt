/*
 * Declares the conversion from an ASM Type into this program's JavaType.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.Type

interface JavaTypeFactory {
    fun create(type: Type): JavaType
}
