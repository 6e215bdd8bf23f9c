/*
 * Declares parsing a JVM method descriptor string into a MethodDescriptor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodDescriptor

interface MethodDescriptorFactory {
    fun create(descriptor: String): MethodDescriptor
}
