/*
 * Turns an ASM Handle into a FieldHandle or a MethodHandle by its tag, building the owner, name
 * and descriptor through the injected factories. Field tags yield a FieldSignature; all other tags
 * yield a MethodInvoke whose kind follows the tag. Only the static tags add the STATIC qualifier.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldHandle
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes

class MemberHandleFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory
) : MemberHandleFactory {
    override fun create(handle: Handle): MemberHandle {
        val owner = classNameFactory.create(handle.owner)
        val tag = handle.tag
        // H_GETFIELD, H_GETSTATIC, H_PUTFIELD, H_PUTSTATIC
        if (tag <= Opcodes.H_PUTSTATIC) {
            // Field tags are numbered below every method tag, so the single comparison above
            // separates them; the descriptor here is a field descriptor such as `I`, parsed by
            // fieldDescriptorFactory.
            return FieldHandle(FieldSignature(
                owner,
                fieldNameFactory.create(handle.name),
                fieldDescriptorFactory.create(handle.desc),
                if (tag == Opcodes.H_GETSTATIC || tag == Opcodes.H_PUTSTATIC) Qualifiers.STATIC else Qualifiers.EMPTY
            ))
        }
        val kind = when (tag) {
            Opcodes.H_INVOKEVIRTUAL -> InvokeKinds.VIRTUAL_KIND
            Opcodes.H_INVOKESTATIC -> InvokeKinds.STATIC_KIND
            Opcodes.H_INVOKEINTERFACE -> InvokeKinds.INTERFACE_KIND
            else -> InvokeKinds.SPECIAL_KIND // H_INVOKESPECIAL, H_NEWINVOKESPECIAL
        }
        // Interface and special handles get EMPTY qualifiers like virtual ones; only
        // H_INVOKESTATIC marks the signature STATIC.
        return MethodHandle(MethodInvoke(kind, MethodSignature(
            owner,
            methodNameFactory.create(handle.name),
            methodDescriptorFactory.create(handle.desc),
            if (tag == Opcodes.H_INVOKESTATIC) Qualifiers.STATIC else Qualifiers.EMPTY
        )))
    }
}
