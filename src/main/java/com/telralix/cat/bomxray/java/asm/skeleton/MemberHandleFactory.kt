/*
 * Declares the conversion from an ASM Handle into a field or method MemberHandle.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MemberHandle
import org.objectweb.asm.Handle

interface MemberHandleFactory {
    fun create(handle: Handle): MemberHandle
}
