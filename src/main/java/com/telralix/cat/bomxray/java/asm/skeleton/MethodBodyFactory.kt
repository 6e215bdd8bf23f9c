/*
 * Declares building a MethodBody from an ASM MethodNode together with its enclosing SkeletonClass.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.MethodNode

interface MethodBodyFactory {
    fun create(klass: SkeletonClass, method: MethodNode): MethodBody
}
