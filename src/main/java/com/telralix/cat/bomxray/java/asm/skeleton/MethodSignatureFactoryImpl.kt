/*
 * Splits signature text at the first `(` and the last `.` before it, then hands owner, name and
 * descriptor to their factories.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.MethodSignature

class MethodSignatureFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory
) : MethodSignatureFactory {
    override fun create(signature: String): MethodSignature {
        val head = signature.substringBefore('(')
        val owner = head.substringBeforeLast('.', "")
        val name = head.substringAfterLast('.')
        // These checks demand a `(`, a dot before the name and a name after it: `a.b.C.run()V`
        // yields owner `a.b.C`, name `run` and descriptor `()V`, while `run()V` fails for want of
        // an owner.
        require(head.length < signature.length && owner.isNotEmpty() && name.isNotEmpty()) {
            "Invalid method signature: $signature"
        }
        return MethodSignature(
            classNameFactory.create(owner),
            methodNameFactory.create(name),
            methodDescriptorFactory.create(signature.substring(head.length))
        )
    }
}
