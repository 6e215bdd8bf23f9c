/*
 * Builds the MethodContext of an ASM method node: the declaring class type comes from the internal
 * class name, cast to JavaClassType, and the argument and return types are parsed from the method
 * descriptor.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaClassType
import org.objectweb.asm.Type
import org.objectweb.asm.tree.MethodNode

class MethodContextFactory(private val typeFactory: JavaTypeFactory) {
    fun create(className: String, method: MethodNode): MethodContext = MethodContext(
        method,
        typeFactory.create(Type.getObjectType(className)) as JavaClassType,
        Type.getArgumentTypes(method.desc).map(typeFactory::create),
        typeFactory.create(Type.getReturnType(method.desc))
    )
}
