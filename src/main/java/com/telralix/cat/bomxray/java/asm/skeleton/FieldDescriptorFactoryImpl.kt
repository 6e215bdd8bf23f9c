/*
 * Builds a FieldDescriptor by parsing the descriptor string with ASM's Type and mapping the result
 * through the type factory.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import org.objectweb.asm.Type

class FieldDescriptorFactoryImpl(private val typeFactory: JavaTypeFactory) : FieldDescriptorFactory {
    override fun create(descriptor: String): FieldDescriptor = FieldDescriptor(typeFactory.create(Type.getType(descriptor)))
}
