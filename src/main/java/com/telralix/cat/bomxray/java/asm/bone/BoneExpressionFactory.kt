/*
 * Builds the expressions that the instruction transform produces from ASM field, method and
 * operation instructions. Owner, name and descriptor are turned into skeleton signatures through
 * the dedicated name and descriptor factories. Every builder finishes by tagging its result with
 * an operator tag, which BoneExpressionHasOperatorTag later requires. All builders except
 * caughtException derive that tag from the opcode.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.OperationExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.invokeKindOf
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Creates expressions, each tagged with its operator.
 */
@Suppress("LongParameterList")
@Component
@Scope(SCOPE_PROTOTYPE)
class BoneExpressionFactory(
    @Suppress("UNUSED_PARAMETER") typeFactory: JavaTypeFactory,
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
) {
    /**
     * An instance field read has empty qualifiers, and the object reference becomes the receiver
     * operand.
     */
    fun getField(instruction: FieldInsnNode, objectref: BoneValue): FieldExpression =
        FieldExpression(field(instruction, Qualifiers.EMPTY), objectref).operator(instruction.opcode)

    /**
     * A static read has no receiver, so null is passed and the signature carries the static
     * qualifier.
     */
    fun getStatic(instruction: FieldInsnNode): FieldExpression =
        FieldExpression(field(instruction, Qualifiers.STATIC), null).operator(instruction.opcode)

    private fun field(instruction: FieldInsnNode, qualifiers: Qualifiers) = FieldSignature(
        classNameFactory.create(instruction.owner),
        fieldNameFactory.create(instruction.name),
        fieldDescriptorFactory.create(instruction.desc),
        qualifiers
    )

    fun invoke(instruction: MethodInsnNode, receiver: BoneValue?, arguments: List<BoneValue>): StandardInvokeExpression {
        // Only INVOKESTATIC marks the signature static; every other opcode gets empty qualifiers.
        // The caller decides whether a receiver is passed.
        val signature = MethodSignature(
            classNameFactory.create(instruction.owner),
            methodNameFactory.create(instruction.name),
            methodDescriptorFactory.create(instruction.desc),
            if (instruction.opcode == Opcodes.INVOKESTATIC) Qualifiers.STATIC else Qualifiers.EMPTY
        )
        return invoke(MethodInvoke(invokeKindOf(instruction.opcode), signature), receiver, arguments, instruction.opcode)
    }

    /**
     * Used for calls that have no MethodInsnNode. The default opcode tags such a call with the
     * operator name of INVOKEDYNAMIC.
     */
    fun invoke(
        invoke: MethodInvoke,
        receiver: BoneValue?,
        arguments: List<BoneValue>,
        opcode: Int = Opcodes.INVOKEDYNAMIC
    ): StandardInvokeExpression = StandardInvokeExpression(invoke, receiver, arguments).operator(opcode)

    /**
     * An arithmetic, comparison, conversion, type-test, allocation or array-load operation, or a jump condition.
     */
    fun operation(opcode: Int, type: JavaType, values: List<BoneValue>, operand: JavaType? = null): BoneExpression =
        OperationExpression(opcode, type, values, operand).operator(opcode)

    /**
     * The exception caught on entry to [handler].
     */
    fun caughtException(handler: BoneExceptionHandler): BoneExpression =
        OperationExpression(OperationExpression.CAUGHT, handler.type, emptyList()).apply {
            // The caught value comes from no instruction, so its operator tag is set directly
            // instead of from an opcode name.
            tag(StructureTags.operator("catch"))
        }

    /**
     * Tags the expression in place and returns it, so each builder can chain the call. The tag
     * text is the lower-cased name that OpcodeHelper gives the opcode.
     */
    private fun <T : BoneExpression> T.operator(opcode: Int): T =
        apply { tag(StructureTags.operator(OpcodeHelper.nameOf(opcode).lowercase())) }
}
