/*
 * Extends ASM's analysis Frame with an id, trace logging of each stack, local, execute and merge
 * operation, and optional hooks that run around each executed instruction. Code driving the frame
 * can set onBeforeExecute and onAfterExecute to observe instructions. It can read localValues and
 * stackValues as list snapshots of the current state.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.analysis.Interpreter

class Frame<T : FrameValue>: org.objectweb.asm.tree.analysis.Frame<T> {
    private val diagnosticHelper: DiagnosticHelper
    val id: Int
    /**
     * Hooks are mutable and null by default, and execute calls them with the instruction being
     * run.
     */
    var onBeforeExecute: ((AbstractInsnNode) -> Unit)? = null
    var onAfterExecute: ((AbstractInsnNode) -> Unit)? = null

    constructor(diagnosticHelper: DiagnosticHelper, id: Int, numLocals: Int, maxStack: Int): super(numLocals, maxStack) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    /**
     * Copies the given frame's locals and stack through the ASM copy constructor, under a new id
     * and helper.
     */
    constructor(diagnosticHelper: DiagnosticHelper, id: Int, frame: org.objectweb.asm.tree.analysis.Frame<out T>): super(frame) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    // Reads through the base class so that no trace logging happens
    val localValues: List<T>
        get() = locals.let { numLocals ->
            if(numLocals == 0) {
                return@let listOf()
            }

            // A new list is built on each call, so later changes to the frame are not reflected in
            // it; with 3 locals it holds getLocal(0) to getLocal(2), taken from the base class.
            ArrayList<T>(numLocals).apply {
                repeat(numLocals) {index ->
                    add(super.getLocal(index))
                }
            }
        }

    /**
     * The same kind of snapshot for the operand stack, read with getStack, which this class does
     * not override, so it logs nothing either.
     */
    val stackValues: List<T>
        get() = stackSize.let { size ->
            if (size == 0) {
                return@let listOf()
            }
            ArrayList<T>(size).apply {
                repeat(size) { index ->
                    add(getStack(index))
                }
            }
        }

    override fun clearStack() {
        log.trace("Clear stack")

        super.clearStack()
    }

    override fun push(value: T) {
        log.trace { "Push: $value" }

        super.push(value)
    }

    override fun pop(): T =
        super.pop().also {
            log.trace { "Pop: $it" }
        }

    override fun setLocal(index: Int, value: T) {
        log.trace { "Set local: $index -> $value" }

        super.setLocal(index, value)
    }

    override fun getLocal(index: Int): T =
        super.getLocal(index).also {
            log.trace { "Get local: $index -> $it" }
        }

    override fun execute(instruction: AbstractInsnNode, interpreter: Interpreter<T>) {
        log.trace { "Execute: ${diagnosticHelper.describe(instruction)}" }

        // The before-hook runs ahead of the base execute, while the after-hook and its trace line
        // run only if the base call returns without throwing.
        onBeforeExecute?.invoke(instruction)
        super.execute(instruction, interpreter)
        onAfterExecute?.also {
            log.trace { "After execute: ${diagnosticHelper.describe(instruction)}" }
            it.invoke(instruction)
        }
    }

    override fun initJumpTarget(opcode: Int, target: LabelNode?) {
        log.trace { "Init jump-target: ${OpcodeHelper.describe(opcode)} -> ${target?.let(diagnosticHelper::describe)}" }

        super.initJumpTarget(opcode, target)
    }

    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>?, interpreter: Interpreter<T>?): Boolean {
        log.trace { "Merge $this with: $frame" }

        // ASM returns true when the merge changed this frame's values, and that result is passed
        // through unchanged.
        return super.merge(frame, interpreter).also {
            if(it) {
                log.trace { "Merge mutated frame values" }
            }
        }
    }

    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>, localsUsed: BooleanArray): Boolean {
        log.trace { "Merge (subroutine) $this with: $frame; locals-used: ${localsUsed.joinToString()}" }

        return super.merge(frame, localsUsed).also {
            if(it) {
                log.trace { "Merge mutated frame values" }
            }
        }
    }

    /**
     * Only the id is printed, so the merge trace lines identify frames by id rather than by their
     * contents.
     */
    override fun toString() = ToStringBuilder.create(this::class)
        .add("id", id)
        .build()

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
