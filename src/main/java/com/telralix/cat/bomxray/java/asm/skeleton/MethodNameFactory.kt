/*
 * Declares turning a raw method name string into a MethodName.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodName

interface MethodNameFactory {
    fun create(name: String): MethodName
}
