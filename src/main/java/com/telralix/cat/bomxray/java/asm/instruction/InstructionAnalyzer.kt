/*
 * Runs ASM's data-flow analysis over one method while recording the method's structure into a
 * shared InstructionsBuilderContext. Before the inherited analysis starts, init indexes every
 * instruction, attaches each one to a label, and registers try-catch handlers and local-variable
 * metadata. The ASM analyzer then calls back into newFrame, newControlFlowEdge and
 * newControlFlowExceptionEdge, which number the frames and forward each edge to the builder
 * context. The label manager, the builder context and the instruction index map are state shared
 * between this setup and those callbacks, so setup must finish before super.analyze runs. Because
 * methodContext can be set only once, an instance analyzes at most one method.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.codahale.metrics.MetricRegistry
import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.common.metrics.counter
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaTypesFactory
import mu.KotlinLogging
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.Interpreter

class InstructionAnalyzer(
    private val metrics: MetricRegistry,
    private val diagnosticHelper: DiagnosticHelper,
    private val methodContextFactory: MethodContextFactory,
    private var typeFactory: JavaTypeFactory,
    private val labelManager: BoneLabelManager,
    private val builderContext: InstructionsBuilderContext,
    interpreter: Interpreter<FrameValue>
) : Analyzer<FrameValue>(interpreter) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Set once by init; the edge callbacks read it to turn ASM's instruction indexes back into
     * nodes.
     */
    private lateinit var methodContext: MethodContext

    /**
     * Next id for a new frame; both newFrame overloads use it and then increment it, so frames are
     * numbered 0, 1, 2 and so on in creation order.
     */
    private var frameCounter = 0

    /**
     * Position of each instruction in the method's list, filled by detectInstructions and read by
     * describe and by newControlFlowExceptionEdge to find a handler label's index.
     */
    private val instructionIndexes = mutableMapOf<AbstractInsnNode, Int>()

    /**
     * Handler registered for each try-catch block during init, looked up when ASM reports an
     * exception edge for that block.
     */
    private val exceptionHandlers = mutableMapOf<TryCatchBlockNode, BoneExceptionHandler>()

    override fun analyze(
        owner: String,
        method: MethodNode
    ): Array<org.objectweb.asm.tree.analysis.Frame<FrameValue>> {
        log.trace { "Analyzing $owner.${method.name}${method.desc}" }

        val methodContext = methodContextFactory.create(owner, method)

        // Initialize state
        init(methodContext)

        // The stopwatch only feeds the trace message below, where its string form shows the
        // elapsed analysis time.
        val watch = Stopwatch.createStarted()
        val result = super.analyze(owner, method)
        log.trace { "Analysis complete; $watch" }

        return result
    }

    private fun init(context: MethodContext) {
        // Fails on a second call, so reusing one analyzer for another method throws an
        // IllegalStateException.
        check(!this::methodContext.isInitialized) { "Already initialized" }
        log.trace { "Init: $context" }
        methodContext = context

        // Reset state
        labelManager.init(context)
        // The builder context is given the label manager after that manager has been set up for
        // this method, and both must be ready before any instruction is registered.
        builderContext.init(context, labelManager)

        val methodInstructions = context.method.instructions
        // Runs first so that every instruction is indexed and labelled, including the label nodes
        // that handlers and variables refer to.
        detectInstructions(methodInstructions)

        val tryCatchBlocks = context.method.tryCatchBlocks
        // Skipped when the method node carries no list, leaving the handler map empty.
        if (tryCatchBlocks != null) {
            detectExceptionHandlers(tryCatchBlocks)
        }

        val localVariables = context.method.localVariables
        if (localVariables != null) {
            detectLocalVariables(localVariables)
        }

        // The listing walks every label and instruction, so it is built only when trace logging is
        // on.
        if (log.isTraceEnabled()) {
            describeInstructions()
        }
    }

    private fun detectInstructions(methodInstructions: InsnList) {
        // Pairs each node with its position, so the third instruction maps to 2. The map keeps
        // insertion order, so the loop below visits instructions in method order.
        methodInstructions.asSequence()
            .mapIndexed() { index, instruction -> instruction to index }
            .toMap(instructionIndexes)

        instructionIndexes.forEach { (instruction, index) ->
            metrics.counter(InstructionAnalyzer::class, "instruction").inc()

            // Collect information about what kind of instruction occurrences we have encountered
            metrics.counter(InstructionAnalyzer::class, "opcode", OpcodeHelper.nameOf(instruction.opcode)).inc()

            // Ensure that each instruction is mapped to a label
            val insnLabel = labelManager.get(instruction)

            // Add instruction to container
            builderContext.addInstruction(instruction, index, insnLabel)
        }
    }

    /**
     * Registers an exception handler, with its type and scope, for each try-catch block.
     */
    private fun detectExceptionHandlers(tryCatchBlocks: List<TryCatchBlockNode>) {
        // The counter is fetched once and incremented once per block.
        val tryCatchCounter = metrics.counter(InstructionAnalyzer::class, "trycatch")

        tryCatchBlocks.forEach {
            tryCatchCounter.inc()

            // A block without a type is a catch-all, as compiled for finally, so it is typed as
            // Throwable and flagged by passing true as the last argument below.
            val type: JavaType = when (it.type) {
                null -> JavaTypesFactory.THROWABLE_TYPE // Implicit because it's not defined in the attributes
                else -> typeFactory.create(Type.getObjectType(it.type))
            }

            val handlerLabel = labelManager.get(it.handler)
            // The protected range runs from the block's start label to its end label.
            val handlerScope = BoneScope.of(
                labelManager.get(it.start),
                labelManager.get(it.end)
            )

            val handler = builderContext.addExceptionHandler(
                type,
                handlerLabel,
                handlerScope,
                it.type == null
            )

            // Keyed by the block node so that newControlFlowExceptionEdge can find this handler.
            exceptionHandlers[it] = handler
        }
    }

    private fun detectLocalVariables(localVariables: List<LocalVariableNode>) {
        val localvariableCounter = metrics.counter(InstructionAnalyzer::class, "localvariable")

        localVariables.forEach {
            localvariableCounter.inc()

            // The descriptor is a field descriptor such as "I" or "Ljava/lang/String;", turned
            // into a JavaType.
            val type = typeFactory.create(Type.getType(it.desc))
            val scopeStart = labelManager.get(it.start)
            val scopeEnd = labelManager.get(it.end)

            // it.index is the local-variable slot; the same slot can appear in several entries
            // that have different scopes.
            builderContext.addLocalVariableMetadata(
                it.name,
                type,
                BoneScope.of(scopeStart, scopeEnd),
                it.index
            )
        }
    }

    private fun describe(instruction: AbstractInsnNode): String {
        // Prefixes the description with the instruction's position, for example "[5] ...". An
        // instruction missing from the map shows as "[null]".
        return "[${instructionIndexes.get(instruction)}] ${diagnosticHelper.describe(instruction)}"
    }

    private fun describeInstructions() {
        log.trace { "Instructions:" }

        // Lists instructions grouped under each label, in the label manager's order.
        labelManager.order.forEach { label ->
            log.trace { "  ${label}:" }
            labelManager.instructions(label).forEach { insn ->
                log.trace { "    ${describe(insn)}" }
            }
        }
    }

    /**
     * ASM calls this for fresh frames, such as the method's entry frame; each one gets the next
     * frameCounter id.
     */
    override fun newFrame(numLocals: Int, numStack: Int): org.objectweb.asm.tree.analysis.Frame<FrameValue> {
        val frame = Frame<FrameValue>(
            diagnosticHelper,
            frameCounter,
            numLocals,
            numStack
        )

        frameCounter += 1

        log.trace { "Created frame: $frame; num-locals: $numLocals, num-stack: $numStack" }
        return frame
    }

    /**
     * Copy overload: the copy gets a new id rather than the source's. For example, copying frame 3
     * while the counter is 7 yields frame 7.
     */
    override fun newFrame(
        frame: org.objectweb.asm.tree.analysis.Frame<out FrameValue>
    ): org.objectweb.asm.tree.analysis.Frame<FrameValue> {
        val result = Frame<FrameValue>(
            diagnosticHelper,
            frameCounter,
            frame
        )

        frameCounter += 1

        // Dumping every local and stack slot is costly, so it runs only when trace logging is on.
        if (log.isTraceEnabled) {
            log.trace { "Created frame: $result; from $frame; locals/stack:" }
            result.localValues.forEachIndexed { idx, it ->
                log.trace { "  [$idx] $it" }
            }
            result.stackValues.forEachIndexed { idx, it ->
                log.trace { "  /$idx/ $it" }
            }
        }

        return result
    }

    /**
     * The ASM Framework creates control-flow edges between instructions.
     * This method is called during the creation/construction of each edge.
     */
    override fun newControlFlowEdge(instructionIndex: Int, successorIndex: Int) {
        // ASM passes indexes into the instruction list; methodContext maps them back to nodes
        // before the edge is recorded.
        val instruction = methodContext.getInstruction(instructionIndex)
        val successorInstruction = methodContext.getInstruction(successorIndex)

        log.trace { "New control-flow edge: ${describe(instruction)} -> ${describe(successorInstruction)}" }

        builderContext.addControlEdge(instruction, successorInstruction)
    }

    override fun newControlFlowExceptionEdge(instructionIndex: Int, tryCatchBlock: TryCatchBlockNode): Boolean {
        val instruction = methodContext.getInstruction(instructionIndex)
        // getValue throws if the handler label is absent. Handler labels belong to the method's
        // instruction list, so init has already indexed them.
        val successorInstruction = methodContext.getInstruction(instructionIndexes.getValue(tryCatchBlock.handler))

        // Every block was registered during init, before super.analyze can report any edge.
        val handler = exceptionHandlers.getValue(tryCatchBlock)
        log.trace { "New control-flow exception edge: ${describe(instruction)} -> ${describe(successorInstruction)}; handler: $handler" }

        builderContext.addExceptionControlEdge(instruction, successorInstruction, handler)

        // Always let the analyzer take the exception edge into account
        return true
    }
}
