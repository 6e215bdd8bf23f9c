package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import org.objectweb.asm.Handle
import org.objectweb.asm.tree.InvokeDynamicInsnNode

/**
 * Resolves INVOKEDYNAMIC call sites: a lambda or method reference calls its implementation method; any other
 * call site calls its bootstrap method.
 */
@Suppress("LongParameterList")
class InvokeDynamicHandler(
    @Suppress("UNUSED_PARAMETER") typeFactory: JavaTypeFactory,
    private val classNameFactory: ClassNameFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val constantManager: BoneConstantManager,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val memberHandleFactory: MemberHandleFactory,
) {
    /**
     * The method a call site invokes, or null for string concatenation. Stateless, so safe to call concurrently.
     */
    fun resolveInvoke(instruction: InvokeDynamicInsnNode): MethodInvoke? = when {
        isLambda(instruction) -> (memberHandleFactory.create(instruction.bsmArgs[1] as Handle) as MethodHandle).invoke
        instruction.bsm.owner == STRING_CONCAT_FACTORY -> null
        else -> bootstrapInvoke(instruction)
    }

    /**
     * The invoke of a call site with its stack [arguments]: a lambda's implementation with the captured arguments,
     * or the bootstrap method with the arguments and the bootstrap constants.
     */
    fun expression(instruction: InvokeDynamicInsnNode, arguments: List<BoneValue>): StandardInvokeExpression =
        if (isLambda(instruction)) {
            expressionFactory.invoke(resolveInvoke(instruction)!!, null, arguments)
        } else {
            val constants = instruction.bsmArgs.map {
                constantManager.constant(if (it is Handle) memberHandleFactory.create(it) else it)
            }
            expressionFactory.invoke(bootstrapInvoke(instruction), null, arguments + constants)
        }

    private fun isLambda(instruction: InvokeDynamicInsnNode) =
        instruction.bsm.owner == LAMBDA_METAFACTORY && instruction.bsm.name in LAMBDA_BOOTSTRAPS

    private fun bootstrapInvoke(instruction: InvokeDynamicInsnNode) = MethodInvoke(
        InvokeKinds.DYNAMIC_KIND,
        MethodSignature(
            classNameFactory.create(instruction.bsm.owner),
            methodNameFactory.create(instruction.bsm.name),
            methodDescriptorFactory.create(instruction.bsm.desc)
        )
    )

    companion object {
        private const val LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory"
        private const val STRING_CONCAT_FACTORY = "java/lang/invoke/StringConcatFactory"
        private val LAMBDA_BOOTSTRAPS = setOf("metafactory", "altMetafactory")
    }
}
