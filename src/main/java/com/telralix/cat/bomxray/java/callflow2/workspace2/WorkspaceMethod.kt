/*
 * Extension properties build workspace method names, descriptors and signatures from JVM-style
 * strings, using ASM's Type to split method descriptors. WorkspaceMethod pairs a signature with
 * its qualifiers and calls, and its identity depends on the signature alone.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Type

val String.methodName: WorkspaceMethodName
    get() {
        // Builds the Atom directly rather than through an AtomManager.
        return WorkspaceMethodName(Atom(this))
    }

val String.methodDescriptor: WorkspaceMethodDescriptor
    get() {
        // For "(ILjava/lang/String;)V", the argument descriptors are "I" and "Ljava/lang/String;"
        // and the return descriptor is "V". The tokens from all parameters end up in a single flat
        // list.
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
        // For "a/b/C.foo(I)V", the owner is "a/b/C", the name is "foo" and the descriptor is
        // "(I)V". If there is no '(', indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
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

/**
 * A method and the calls in its body, in bytecode order.
 */
class WorkspaceMethod(
    val signature: WorkspaceMethodSignature,
    val qualifiers: Qualifiers,
    val methodCalls: List<WorkspaceMethodCall>,
) {
    val name: WorkspaceMethodName
        get() = signature.name

    val descriptor: WorkspaceMethodDescriptor
        get() = signature.descriptor

    /**
     * Qualifiers and methodCalls are ignored, so two methods with the same signature are equal and
     * collide in sets and maps.
     */
    override fun equals(other: Any?): Boolean = other is WorkspaceMethod && signature == other.signature

    override fun hashCode(): Int = signature.hashCode()

    override fun toString(): String = signature.toString()
}
