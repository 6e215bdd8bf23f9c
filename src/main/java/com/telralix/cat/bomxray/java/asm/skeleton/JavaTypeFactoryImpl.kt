/*
 * Maps each ASM Type to a JavaType by its sort, recursing once for arrays because ASM reports the
 * innermost element type and the dimension count separately.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaPrimitiveType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import org.objectweb.asm.Type

class JavaTypeFactoryImpl : JavaTypeFactory {
    override fun create(type: Type): JavaType = when (type.sort) {
        Type.VOID -> JavaVoidType
        // For `[[I`, elementType is `I` and dimensions is 2, so one recursion builds the whole
        // array type.
        Type.ARRAY -> JavaArrayType(create(type.elementType), type.dimensions)
        Type.OBJECT -> JavaClassType(type.internalName)
        Type.METHOD -> throw IllegalArgumentException("Method type is not a java type: $type")
        else -> JavaPrimitiveType(type.descriptor)
    }
}
