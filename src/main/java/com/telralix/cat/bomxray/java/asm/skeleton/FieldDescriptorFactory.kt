/*
 * Contract wrapping a field type descriptor string in a FieldDescriptor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor

interface FieldDescriptorFactory {
    fun create(descriptor: String): FieldDescriptor
}
