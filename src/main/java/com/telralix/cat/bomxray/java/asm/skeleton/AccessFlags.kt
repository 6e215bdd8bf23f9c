package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.InvokeKind
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes

/**
 * The access flags which mean the same on fields and methods.
 */
internal val MEMBER_FLAGS = mapOf(
    Opcodes.ACC_PUBLIC to "public",
    Opcodes.ACC_PRIVATE to "private",
    Opcodes.ACC_PROTECTED to "protected",
    Opcodes.ACC_STATIC to "static",
    Opcodes.ACC_FINAL to "final",
    Opcodes.ACC_SYNTHETIC to "synthetic",
    Opcodes.ACC_DEPRECATED to "deprecated",
)

/**
 * The qualifiers named by the set [flags] of [access].
 */
internal fun qualifiersOf(access: Int, flags: Map<Int, String>): Qualifiers =
    Qualifiers(flags.filterKeys { access and it != 0 }.values.toSet())

/**
 * The invoke kind of an `INVOKE*` opcode.
 */
internal fun invokeKindOf(opcode: Int): InvokeKind = when (opcode) {
    Opcodes.INVOKEVIRTUAL -> InvokeKinds.VIRTUAL_KIND
    Opcodes.INVOKEINTERFACE -> InvokeKinds.INTERFACE_KIND
    Opcodes.INVOKESTATIC -> InvokeKinds.STATIC_KIND
    Opcodes.INVOKESPECIAL -> InvokeKinds.SPECIAL_KIND
    else -> InvokeKinds.DYNAMIC_KIND
}
