package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode

/**
 * A method under analysis with its declaring class and types.
 */
class MethodContext(
    val method: MethodNode,
    val declaringClass: JavaClassType,
    /**
     * Excludes `this`.
     */
    val parameters: List<JavaType>,
    val returns: JavaType
) {
    val isStatic: Boolean = method.access and Opcodes.ACC_STATIC != 0

    /**
     * The instruction at the index the ASM analyzer uses.
     */
    fun getInstruction(index: Int): AbstractInsnNode = method.instructions[index]

    override fun toString(): String = ToStringBuilder.create(this)
        .add("declaringClass", declaringClass)
        .add("method", method.name + method.desc)
        .build()
}
