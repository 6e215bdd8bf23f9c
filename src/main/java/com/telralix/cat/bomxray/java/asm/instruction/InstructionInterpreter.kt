/*
 * ASM Interpreter used by the data-flow analysis that creates a FrameValue graph node for each
 * parameter, return type, exception value and operation, and records it in the shared
 * InstructionsBuilderContext. Result types come from a nested BasicInterpreter that is asked
 * without operands, except for array loads, copies and non-void returns, which take the type from
 * an operand. merge records value pairs in the context but always returns the first value, so the
 * analyzer sees no change in the frame.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.analysis.BasicInterpreter
import org.objectweb.asm.tree.analysis.BasicValue
import org.objectweb.asm.tree.analysis.Interpreter

/**
 * Records every value, operation and merge of the data-flow analysis in the [builderContext].
 *
 * Merges never change a frame, so each reachable instruction is executed once and yields one operation.
 */
class InstructionInterpreter(
    private val typeFactory: JavaTypeFactory,
    private val labelManager: BoneLabelManager,
    private val builderContext: InstructionsBuilderContext
) : Interpreter<FrameValue>(Opcodes.ASM9) {

    /**
     * One exception value per try-catch block, reused when the analyzer asks again for the same
     * block, so a handler gets a single exception node.
     */
    private val exceptionValues = mutableMapOf<TryCatchBlockNode, ExceptionFrameValue>()

    /**
     * Computes the exact result type of each operation; operands are not inspected.
     */
    private val types = object : BasicInterpreter(Opcodes.ASM9) {
        // BasicInterpreter folds every reference into one object value; this keeps the exact Type
        // instead, so a String stays a String. Null and VOID still go to the base method.
        override fun newValue(type: Type?): BasicValue? =
            if (type == null || type == Type.VOID_TYPE) super.newValue(type) else BasicValue(type)
    }

    /**
     * Operand types are read through this cast, so every operand passed in must be a
     * WrappedFrameValue.
     */
    private val FrameValue.type: JavaType get() = (this as WrappedFrameValue).type

    /**
     * A null BasicValue, given for operations with no result, maps to void; NULL_TYPE, the result
     * type of ACONST_NULL, maps to JavaNullType.
     */
    private fun typeOf(value: BasicValue?): JavaType = when (val type = value?.type) {
        null -> JavaVoidType
        BasicInterpreter.NULL_TYPE -> JavaNullType
        else -> typeFactory.create(type)
    }

    /**
     * Every operation passes through here, so it is registered in the context before it enters the
     * frame.
     */
    private fun <T : OperationFrameValue> add(operation: T): T = operation.also { builderContext.addOperation(it) }

    /**
     * Values made here are typed but not registered in the context; a null type gives the shared
     * EmptyFrameValue.
     */
    override fun newValue(type: Type?): FrameValue? =
        if (type == null) EmptyFrameValue else object : WrappedFrameValue(typeFactory.create(type)) {}

    override fun newParameterValue(isInstanceMethod: Boolean, local: Int, type: Type): FrameValue =
        ParameterFrameValue(local, typeFactory.create(type)).also { builderContext.addValue(it) }

    /**
     * Also called for void methods, whose return-type value is still recorded in the context.
     */
    override fun newReturnTypeValue(type: Type): FrameValue? {
        val value = ReturnTypeFrameValue(typeFactory.create(type))
        builderContext.returnType = value
        builderContext.addValue(value)
        // ASM rejects RETURN when the frame has a return value
        return if (type == Type.VOID_TYPE) null else value
    }

    override fun newEmptyValue(local: Int): FrameValue = EmptyFrameValue

    override fun newExceptionValue(
        tryCatchBlockNode: TryCatchBlockNode,
        handlerFrame: org.objectweb.asm.tree.analysis.Frame<FrameValue>,
        exceptionType: Type
    ): FrameValue = exceptionValues.getOrPut(tryCatchBlockNode) {
        // The handler label comes from the label manager, so the exception value belongs to the
        // handler's block.
        ExceptionFrameValue(labelManager.get(tryCatchBlockNode.handler), typeFactory.create(exceptionType))
            .also { builderContext.addValue(it) }
    }

    /**
     * The base interpreter supplies the pushed value's type; for example, BIPUSH yields int.
     */
    override fun newOperation(insn: AbstractInsnNode): FrameValue =
        add(NewOperationFrameValue(insn, labelManager.get(insn), typeOf(types.newOperation(insn))))

    /**
     * A copy keeps its source's type, so loading a String local yields a String value.
     */
    override fun copyOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue =
        add(CopyOperationFrameValue(insn, labelManager.get(insn), value.type, value))

    override fun unaryOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue {
        // The base interpreter gives no result for returns, so a non-void return takes its
        // operand's type; other unary operations use the base result, for example I2L gives long.
        val type = if (OpcodeHelper.isReturnNonVoid(insn.opcode)) value.type else typeOf(types.unaryOperation(insn, null))
        return add(UnaryOperationFrameValue(insn, labelManager.get(insn), type, value))
    }

    override fun binaryOperation(insn: AbstractInsnNode, value1: FrameValue, value2: FrameValue): FrameValue {
        val arrayType = value1.type.descriptor
        // For AALOAD on a descriptor such as [Ljava/lang/String;, dropping one [ gives String;
        // every other case takes the base interpreter's operand-free answer.
        val type = if (insn.opcode == Opcodes.AALOAD && arrayType.startsWith("[")) {
            typeFactory.create(Type.getType(arrayType.substring(1)))
        } else {
            typeOf(types.binaryOperation(insn, null, null))
        }
        return add(BinaryOperationFrameValue(insn, labelManager.get(insn), type, value1, value2))
    }

    /**
     * Ternary operations here push no result, so their type is void.
     */
    override fun ternaryOperation(insn: AbstractInsnNode, value1: FrameValue, value2: FrameValue, value3: FrameValue): FrameValue =
        add(TernaryOperationFrameValue(insn, labelManager.get(insn), JavaVoidType, value1, value2, value3))

    /**
     * toList() gives the operation its own list of arguments, separate from the list the analyzer
     * passed in.
     */
    override fun naryOperation(insn: AbstractInsnNode, values: List<FrameValue>): FrameValue =
        add(NaryOperationFrameValue(insn, labelManager.get(insn), typeOf(types.naryOperation(insn, null)), values.toList()))

    override fun returnOperation(insn: AbstractInsnNode, value: FrameValue, expected: FrameValue) {
        // Return operations go to addReturnOperation rather than add, and they keep the expected
        // return value alongside the returned one.
        builderContext.addReturnOperation(ReturnOperationFrameValue(insn, labelManager.get(insn), value.type, value, expected))
    }

    override fun merge(value1: FrameValue, value2: FrameValue): FrameValue {
        // Identical values, and any value that is neither an operation nor a parameter, are not
        // recorded, so only those two kinds get Merged edges.
        if (value1 !== value2 && value1.isMergeable() && value2.isMergeable()) {
            builderContext.mergeValue(value1, value2)
        }
        // Never change the frame
        return value1
    }

    private fun FrameValue.isMergeable() = this is OperationFrameValue || this is ParameterFrameValue
}
