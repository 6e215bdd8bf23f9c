/*
 * Decorator around an ASM Interpreter of FrameValue. Each callback first calls the delegate, then
 * passes its result through logged, which returns it unchanged. When the level is enabled, logged
 * writes the callback name, a description of the instruction, the arguments and the result.
 * Wrapping an interpreter this way adds log output but leaves the values seen by the analysis as
 * the delegate produced them.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.analysis.Interpreter

/**
 * Logs every callback of the [delegate] with its arguments and result at [level].
 */
class LoggingInterpreter(
    private val diagnosticHelper: DiagnosticHelper,
    private val delegate: Interpreter<FrameValue>,
    private val level: Level
) : Interpreter<FrameValue>(Opcodes.ASM9) {
    companion object {
        /**
         * One logger shared by all instances; the level field decides whether a callback is
         * written and at which severity.
         */
        private val log = KotlinLogging.logger { }
    }

    /**
     * By the time this runs, the delegate call has already happened, because its result is an
     * argument. So each entry is written after the call, and the same object is handed back.
     */
    private fun <T> logged(callback: String, insn: AbstractInsnNode?, arguments: List<Any?>, result: T): T {
        // The check keeps the instruction description from being built when the level is off; the
        // argument list is still built by every caller.
        if (level.isEnabled(log)) {
            // Callbacks that have no instruction show an empty string in its place.
            level.log(log, "{}: {} {} -> {}", callback, insn?.let(diagnosticHelper::describe) ?: "", arguments, result)
        }
        return result
    }

    override fun newValue(type: Type?): FrameValue? =
        logged("newValue", null, listOf(type), delegate.newValue(type))

    override fun newParameterValue(isInstanceMethod: Boolean, local: Int, type: Type): FrameValue? =
        logged("newParameterValue", null, listOf(isInstanceMethod, local, type), delegate.newParameterValue(isInstanceMethod, local, type))

    override fun newReturnTypeValue(type: Type): FrameValue? =
        logged("newReturnTypeValue", null, listOf(type), delegate.newReturnTypeValue(type))

    override fun newEmptyValue(local: Int): FrameValue? =
        logged("newEmptyValue", null, listOf(local), delegate.newEmptyValue(local))

    /**
     * tryCatchBlockNode is passed to the delegate but left out of the logged arguments.
     */
    override fun newExceptionValue(
        tryCatchBlockNode: TryCatchBlockNode,
        handlerFrame: org.objectweb.asm.tree.analysis.Frame<FrameValue>,
        exceptionType: Type
    ): FrameValue? = logged(
        "newExceptionValue", null, listOf(handlerFrame, exceptionType),
        delegate.newExceptionValue(tryCatchBlockNode, handlerFrame, exceptionType)
    )

    override fun newOperation(insn: AbstractInsnNode): FrameValue? =
        logged("newOperation", insn, emptyList(), delegate.newOperation(insn))

    override fun copyOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue? =
        logged("copyOperation", insn, listOf(value), delegate.copyOperation(insn, value))

    override fun unaryOperation(insn: AbstractInsnNode, value: FrameValue): FrameValue? =
        logged("unaryOperation", insn, listOf(value), delegate.unaryOperation(insn, value))

    override fun binaryOperation(insn: AbstractInsnNode, value1: FrameValue, value2: FrameValue): FrameValue? =
        logged("binaryOperation", insn, listOf(value1, value2), delegate.binaryOperation(insn, value1, value2))

    override fun ternaryOperation(insn: AbstractInsnNode, value1: FrameValue, value2: FrameValue, value3: FrameValue): FrameValue? =
        logged("ternaryOperation", insn, listOf(value1, value2, value3), delegate.ternaryOperation(insn, value1, value2, value3))

    /**
     * The operand list itself is logged as the arguments, so an n-ary call shows its values
     * directly.
     */
    override fun naryOperation(insn: AbstractInsnNode, values: List<FrameValue>): FrameValue? =
        logged("naryOperation", insn, values, delegate.naryOperation(insn, values))

    /**
     * ASM's returnOperation returns nothing, so the result logged and returned here is Unit.
     */
    override fun returnOperation(insn: AbstractInsnNode, value: FrameValue, expected: FrameValue) =
        logged("returnOperation", insn, listOf(value, expected), delegate.returnOperation(insn, value, expected))

    /**
     * The only callback typed non-null here; it logs and returns whatever value the delegate
     * merges to.
     */
    override fun merge(value1: FrameValue, value2: FrameValue): FrameValue =
        logged("merge", null, listOf(value1, value2), delegate.merge(value1, value2))
}
