package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom
import org.objectweb.asm.Type

val String.methodName: WorkspaceMethodName
    get() {
        return WorkspaceMethodName(Atom(this))
    }

val String.methodDescriptor: WorkspaceMethodDescriptor
    get() {
        val type = Type.getMethodType(this)
        val parameters = type.argumentTypes.map { it.descriptor }
        val returns = type.returnType.descriptor

        val parameterAtoms =
            parameters
                .flatMap { JavaTypeNameTokenizer.tokenizeTypeDescriptor(it) }
                .map { Atom(it) }

        return WorkspaceMethodDescriptor(
            parameterAtoms,
            JavaTypeNameTokenizer.tokenizeTypeDescriptor(returns).map { Atom(it) }
        )
    }

// Parses "owner.name(descriptor)" into its parts.
val String.methodSignature: WorkspaceMethodSignature
    get() {
        val owner = substringBeforeLast('.')
        val name = substringAfterLast('.').substringBefore('(')
        val descriptor = substring(indexOf('('))
        return WorkspaceMethodSignature(
            owner.className, name.methodName, descriptor.methodDescriptor
        )
    }

fun WorkspaceClassName.methodSignature(name: String, descriptor: String): WorkspaceMethodSignature {
    return WorkspaceMethodSignature(
        owner = this,
        name = name.methodName,
        descriptor = descriptor.methodDescriptor
    )
}
