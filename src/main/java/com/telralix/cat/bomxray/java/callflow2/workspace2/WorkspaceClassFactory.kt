/*
 * Turns a parsed SkeletonClass into a WorkspaceClass whose names are atom lists taken from the
 * injected AtomManager. create converts the class name, supertypes, interfaces and every method.
 * Each method's invoked-method records become WorkspaceMethodCall values, and the types it
 * instantiates are reported through a callback. The private getConverted overloads nest: a call
 * converts its signature, which in turn converts the owner, name and descriptor.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.AtomManager
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import javax.inject.Inject

@Component
@Scope("prototype")
class WorkspaceClassFactory(
    @Inject private val atoms: AtomManager
) {

    /**
     * The callback runs while methods are mapped, before the WorkspaceClass is returned. It runs
     * once per instantiated type per method with no deduplication, so a class created in two
     * methods is reported twice. Every method must be a JavaMethod, or the cast throws
     * ClassCastException.
     */
    fun create(klass: SkeletonClass, instantiatedClasses: (className: WorkspaceClassName) -> Unit): WorkspaceClass {
        val name = getConverted(klass.name)
        val methods = klass.methods.map { skeletonMethod ->
            val method = skeletonMethod as JavaMethod

            method.instantiatedTypes.forEach {
                instantiatedClasses(getConverted(it))
            }

            // The order of invokedMethods is kept, so methodCalls follows the same order.
            val calls = method.invokedMethods.map { getConverted(it) }

            WorkspaceMethod(
                signature = getConverted(method.signature),
                qualifiers = method.qualifiers,
                methodCalls = calls
            )
        }

        return WorkspaceClass(
            kind = klass.kind,
            name = name,
            qualifiers = klass.qualifiers,
            superNames = klass.supers.map { getConverted(it) },
            interfaceNames = klass.interfaces.map { getConverted(it) },
            methods = methods
        )
    }

    private fun getConverted(klassName: ClassName): WorkspaceClassName {
        return WorkspaceClassName(atomize(atoms, klassName))
    }

    /**
     * Class types are tokenized from their internal name and array types from their descriptor.
     */
    private fun getConverted(type: JavaType): WorkspaceClassName {
        if (type is JavaClassType) {
            return WorkspaceClassName(atoms.listOf(JavaTypeNameTokenizer.tokenizeClassInternalName(type.internalName)))
        } else if (type is JavaArrayType) {
            return WorkspaceClassName(atoms.listOf(JavaTypeNameTokenizer.tokenizeTypeDescriptor(type.descriptor)))
        }
        // Any JavaType that is neither a class type nor an array type reaches error(), which
        // throws IllegalStateException.
        error("unsupported type: ${type}")
    }

    private fun getConverted(methodName: MethodName): WorkspaceMethodName {
        return WorkspaceMethodName(atoms[methodName.name])
    }

    /**
     * All parameter atoms are flattened into a single list, so the boundaries between parameters
     * are not kept separately.
     */
    private fun getConverted(descriptor: MethodDescriptor): WorkspaceMethodDescriptor {
        return WorkspaceMethodDescriptor(
            parameters = descriptor.parameters.flatMap { atomize(atoms, it as JavaType) },
            returns = atomize(atoms, descriptor.returns as JavaType),
        )
    }

    private fun getConverted(signature: MethodSignature): WorkspaceMethodSignature {
        return WorkspaceMethodSignature(
            owner = getConverted(signature.owner),
            name = getConverted(signature.name),
            descriptor = getConverted(signature.descriptor)
        )
    }

    private fun getConverted(invoke: MethodInvoke): WorkspaceMethodCall {
        return WorkspaceMethodCall(
            invoke.kind,
            getConverted(invoke.signature)
        )
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
