/*
 * Splits a JVM method descriptor with ASM and converts each part through JavaTypeFactory, e.g.
 * `(I[J)V` gives parameters int and long[] and return void.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import org.objectweb.asm.Type

class MethodDescriptorFactoryImpl(private val typeFactory: JavaTypeFactory) : MethodDescriptorFactory {
    override fun create(descriptor: String): MethodDescriptor = MethodDescriptor(
        Type.getArgumentTypes(descriptor).map(typeFactory::create),
        typeFactory.create(Type.getReturnType(descriptor))
    )
}
