/*
 * Produces a ClassName in slash-separated internal form, from either an internal or dotted name or
 * a JavaClassType; java.util.List becomes java/util/List.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.type.ClassType

class JavaClassNameFactory(@Suppress("UNUSED_PARAMETER") typeFactory: JavaTypeFactory) : ClassNameFactory {
    /**
     * Casts to JavaClassType, so any other ClassType throws ClassCastException.
     */
    override fun create(type: ClassType): ClassName = create((type as JavaClassType).internalName)

    // Array owners (e.g. `[I` of `clone()`) resolve to java/lang/Object, like the JVM does
    override fun create(internalName: String): ClassName =
        ClassName(if (internalName.startsWith('[')) "java/lang/Object" else internalName.replace('.', '/'))
}
