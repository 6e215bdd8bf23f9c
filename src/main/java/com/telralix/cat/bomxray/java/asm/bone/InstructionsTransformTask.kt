/*
 * Converts the analysed instructions of one method into bones form. run registers the method,
 * parameters, exception handlers, local-variable metadata and labeled blocks in the builder
 * context. It then passes each reachable instruction, in order, to transform together with the
 * operation frame values that instruction creates. transform maps each opcode to a constant, an
 * expression or a statement, and records one bone value per frame value, so later instructions
 * find their operands by looking up the frame values they pop. Locals are keyed by slot and web,
 * and each store first copies any still-pending loads of the variable it overwrites.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.instruction.ExceptionFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.Instruction
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.LocationInstruction
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.WrappedFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import mu.KotlinLogging
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.objectweb.asm.tree.TypeInsnNode

/**
 * Turns the instruction graph of [BonesBuilderContext.instructions] into the statements, values and variables of
 * the [BonesBuilderContext]: each instruction that has an effect becomes a statement, each local-variable web a
 * local variable, and each computed stack value a temporary (one shared temporary per set of merged values).
 */
@Suppress("LongParameterList")
class InstructionsTransformTask(
    private val diagnosticHelper: DiagnosticHelper,
    private val typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val variableManager: BoneVariableManager,
    private val constantManager: BoneConstantManager,
    private val memberHandleFactory: MemberHandleFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val statementFactory: BoneStatementFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler,
) : Task {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * Both are set at the start of run and read by transform and its helpers, so they are only
     * usable once run has begun.
     */
    private lateinit var builder: BonesBuilderContext
    private lateinit var instructions: Instructions

    // the value of each frame value, and the local variable of each (slot, web)
    private val values = mutableMapOf<FrameValue, BoneValue>()
    private val locals = mutableMapOf<Pair<Int, Int>, BoneVariable>()
    /**
     * Maps every member of a merge set to one shared temporary, which produce fills in the first
     * time any member is produced.
     */
    private val sharedTemporaries = mutableMapOf<FrameValue, TemporaryVariable>()

    /**
     * The source location of the latest location pseudo-instruction; it is stamped on every
     * statement emitted afterwards and stays null until the first one.
     */
    private var location: BoneLocation? = null

    override fun run(context: TaskContext) {
        builder = context.attributes.require<BonesBuilderContext>()
        instructions = builder.instructions

        builder.addMethod(instructions.method)
        for (parameter in instructions.parameters) {
            val variable = variableManager.createParameter(parameter.index, parameter.type)
            builder.addParameter(parameter.index, variable)
            builder.addParameterVariable(variable, instructions.localVariableMetadataOf(parameter))
            // Seeding the (slot, web) map with the parameter makes later loads and stores in the
            // same web reuse the parameter variable instead of creating a new local.
            DataTags.webOf(parameter)?.let { locals[parameter.index to it] = variable }
        }
        instructions.exceptionHandlers.forEach(builder::addExceptionHandler)
        instructions.localVariables.forEach(builder::addLocalVariableMetadata)

        // addLabel creates the labeled block that getValue then fetches; sentinel labels get no
        // block.
        val blocks = instructions.labels.filter { it !is SentinelLabel }.map { label ->
            builder.addLabel(label)
            builder.labeledBlocks.getValue(label)
        }.toList()
        // Blocks are chained in label order, and the graph builder later follows this chain for
        // fall-through.
        blocks.zipWithNext { block, next ->
            block.next = next
            next.previous = block
        }

        // Grouped by ASM node so that each instruction finds the operation values it produces; a
        // DUP-family instruction may have several.
        val operations = instructions.operationValues.groupBy { it.instruction }
        for (instruction in instructions.instructions) {
            if (!instruction.hasTag(ControlTags.UNREACHABLE)) {
                transform(instruction, operations[instruction.instruction].orEmpty())
            }
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun transform(instruction: Instruction, operations: List<OperationFrameValue>) {
        val node = instruction.instruction
        val opcode = node.opcode
        // Lazy, so opcodes that create no operation, such as NOP or pseudo-instructions, never
        // reach the check. Only the first operation is used, except by the DUP family, which
        // produces every copy.
        val operation by lazy {
            checkNotNull(operations.firstOrNull()) { "No operation for: ${diagnosticHelper.describe(node)}" }
        }
        val operands by lazy { operation.values.map { valueOf(it) } }
        fun statement(statement: BoneStatement) = emit(instruction, statement)
        fun result(value: BoneValue) = produce(instruction, operation, value)

        when (opcode) {
            -1 -> if (instruction is LocationInstruction) {
                location = instruction.location
                builder.addLocation(instruction.block, instruction.location)
            }
            NOP, POP, POP2 -> Unit
            ACONST_NULL -> result(constantManager.nullConstant())
            in ICONST_M1..ICONST_5 -> result(constantManager.constant(opcode - ICONST_0))
            // As on the line above, the value is the offset from the zero opcode: LCONST_1 minus
            // LCONST_0 gives 1L, and ICONST_M1, which precedes ICONST_0, gives -1.
            LCONST_0, LCONST_1 -> result(constantManager.constant((opcode - LCONST_0).toLong()))
            in FCONST_0..FCONST_2 -> result(constantManager.constant((opcode - FCONST_0).toFloat()))
            DCONST_0, DCONST_1 -> result(constantManager.constant((opcode - DCONST_0).toDouble()))
            BIPUSH, SIPUSH -> result(constantManager.constant((node as IntInsnNode).operand))
            // ASM Handle constants are first turned into member handles, because constant()
            // accepts only MemberHandle for that case.
            LDC -> (node as LdcInsnNode).cst.let {
                result(constantManager.constant(if (it is Handle) memberHandleFactory.create(it) else it))
            }
            in ILOAD..ALOAD -> result(local(instruction, operation))
            in ISTORE..ASTORE -> {
                val variable = local(instruction, operation)
                // This must run before the assign is emitted, so that the copy statement precedes
                // the store that overwrites the variable.
                copyPendingLoads(instruction, variable)
                statement(statementFactory.assign(variable, operands[0]))
            }
            in IASTORE..SASTORE -> statement(statementFactory.arrayStore(operands[0], operands[1], operands[2]))
            in DUP..SWAP -> operations.forEach { copy -> produce(instruction, copy, valueOf(copy.values[0])) }
            in IALOAD..SALOAD, in IADD..LXOR, in I2L..DCMPG, NEW, NEWARRAY, ANEWARRAY, ARRAYLENGTH,
            CHECKCAST, MULTIANEWARRAY ->
                result(expressionFactory.operation(opcode, operation.type, operands))
            // INSTANCEOF keeps the tested class as an extra operand type, taken from the
            // instruction's internal name.
            INSTANCEOF -> result(expressionFactory.operation(
                opcode, operation.type, operands, typeFactory.create(Type.getObjectType((node as TypeInsnNode).desc))
            ))
            in IFEQ..IFLE, IFNULL, IFNONNULL -> {
                // Single-operand ifs compare against an implicit right operand: null for IFNULL
                // and IFNONNULL, whose opcodes follow all the others, and int 0 otherwise.
                val right = if (opcode >= IFNULL) constantManager.nullConstant() else constantManager.constant(0)
                statement(statementFactory.ifStatement(node as JumpInsnNode, condition(opcode, operands + right)))
            }
            in IF_ICMPEQ..IF_ACMPNE -> statement(statementFactory.ifStatement(node as JumpInsnNode, condition(opcode, operands)))
            GOTO -> statement(statementFactory.gotoStatement(node as JumpInsnNode))
            TABLESWITCH -> statement(statementFactory.tableSwitch(node as TableSwitchInsnNode, operands[0]))
            LOOKUPSWITCH -> statement(statementFactory.lookupSwitch(node as LookupSwitchInsnNode, operands[0]))
            in IRETURN..ARETURN -> statement(statementFactory.returnStatement(operands[0]))
            RETURN -> statement(statementFactory.returnStatement())
            GETSTATIC -> result(expressionFactory.getStatic(node as FieldInsnNode))
            PUTSTATIC -> statement(statementFactory.putStatic(node as FieldInsnNode, operands[0]))
            GETFIELD -> result(expressionFactory.getField(node as FieldInsnNode, operands[0]))
            PUTFIELD -> statement(statementFactory.putField(node as FieldInsnNode, operands[0], operands[1]))
            in INVOKEVIRTUAL..INVOKEDYNAMIC -> {
                val expression = if (node is InvokeDynamicInsnNode) {
                    invokeDynamicHandler.expression(node, operands)
                } else {
                    val static = opcode == INVOKESTATIC
                    // For a static call every operand is an argument; otherwise the first operand
                    // is the receiver and the rest are arguments.
                    expressionFactory.invoke(node as MethodInsnNode, operands.firstOrNull()?.takeUnless { static },
                        if (static) operands else operands.drop(1))
                }
                // A void or unused result becomes a standalone invoke statement, so the call's
                // effect is kept. Any other call becomes a value, which produce assigns to a
                // temporary.
                if (operation.type == JavaVoidType || isUnused(operation)) {
                    statement(statementFactory.invoke(expression))
                } else {
                    result(expression)
                }
            }
            // The throw carries the handler found for this instruction, and the graph builder uses
            // it for the throws edge.
            ATHROW -> statement(statementFactory.throwStatement(operands[0], instructions.exceptionHandlerOf(instruction)))
            MONITORENTER -> statement(statementFactory.monitorEnter(operands[0]))
            MONITOREXIT -> statement(statementFactory.monitorExit(operands[0]))
            else -> error("Unsupported instruction: ${diagnosticHelper.describe(node)}")
        }
    }

    private fun condition(opcode: Int, operands: List<BoneValue>) =
        expressionFactory.operation(opcode, typeFactory.create(Type.BOOLEAN_TYPE), operands)

    /**
     * Statements go both to their block and to the flat list whose first element the graph builder
     * tags as the entry.
     */
    private fun emit(instruction: Instruction, statement: BoneStatement) {
        log.trace { "Transformed: ${diagnosticHelper.describe(instruction.instruction)} -> $statement" }
        statement.location = location
        builder.addStatement(instruction.block, statement)
        builder.statements += statement
    }

    /**
     * Records the value of [operation]. A merged value is assigned to the temporary shared by its merge set, any
     * other expression to a new temporary.
     */
    private fun produce(instruction: Instruction, operation: OperationFrameValue, value: BoneValue) {
        // If the operation belongs to a merge set, every member maps to the same temporary. Each
        // member's producer then assigns that temporary, and consumers read a single variable.
        val merged = instructions.mergedConvergesWith(operation)
        val target = when {
            merged.isNotEmpty() -> sharedTemporaries.getOrPut(operation) {
                val types = merged.filterIsInstance<WrappedFrameValue>().map { it.type }
                // Picks the first merged type with which every merged type is compatible,
                // according to the resolver; if there is none, the operation's own type is used.
                val type = types.firstOrNull { type -> types.all { typeCompatibilityResolver.isCompatible(it, type) } }
                temporary(type ?: operation.type).also { shared -> merged.forEach { sharedTemporaries[it] = shared } }
            }
            // Unmerged expressions get a fresh temporary, so they are evaluated once where they
            // are produced. Constants and variables are recorded as themselves.
            value is BoneExpression -> temporary(operation.type)
            else -> null
        }
        // With a target, the assignment is emitted immediately and the temporary becomes the value
        // that consumers see.
        values[operation] = target?.also { emit(instruction, statementFactory.assign(it, value)) } ?: value
    }

    /**
     * Only caught exceptions may be missing from the map; they are created on first use and then
     * cached.
     */
    private fun valueOf(value: FrameValue): BoneValue = values.getOrPut(value) {
        check(value is ExceptionFrameValue) { "No value for: $value" }
        val handlers = instructions.exceptionHandlers.filter { it.label == value.handler }
        // Prefers the handler at that label whose type matches the frame value, and otherwise
        // takes the first one; first() throws if no handler uses the label.
        expressionFactory.caughtException(handlers.firstOrNull { it.type == value.type } ?: handlers.first())
    }

    /**
     * The local variable of a load or store: one per slot and def-use web, with the metadata that any load or store
     * of the web carries.
     */
    private fun local(instruction: Instruction, operation: OperationFrameValue): BoneVariable {
        val slot = checkNotNull(instruction.slot)
        val web = DataTags.webOf(instruction) ?: 0
        return locals.getOrPut(slot to web) {
            // Metadata comes from the first frame value that flows into any load or store of this
            // slot and web and carries metadata.
            val metadata = instructions.instructions
                .filter { it.slot == slot && (DataTags.webOf(it) ?: 0) == web }
                .flatMap { instructions.graph.traverseIn(Data::class, OperationFrameValue::class, it) }
                .firstNotNullOfOrNull { instructions.localVariableMetadataOf(it) }
            // When metadata is found, its type is used instead of the inferred operation type.
            variableManager.createLocal(slot, web, metadata?.type ?: operation.type).also {
                builder.addLocalVariable(it, metadata)
            }
        }
    }

    /**
     * Before [instruction] stores to [variable], copies the loaded values of [variable] still on the stack.
     */
    private fun copyPendingLoads(instruction: Instruction, variable: BoneVariable) {
        // Lazy, so the copy temporary and its assignment are created only if some pending load
        // needs them, and at most once per store.
        val copy by lazy { temporary(variable.type).also { emit(instruction, statementFactory.assign(it, variable)) } }
        // For example, with iload 1, iconst_0, istore 1 and then a use of the loaded value, the
        // pushed load is redirected to a copy made before the store, so its consumer still sees
        // the old value.
        values.entries
            .filter { (value, bone) -> bone == variable && value is OperationFrameValue && isPendingAt(value, instruction.index) }
            .forEach { it.setValue(copy) }
    }

    /**
     * A value is pending when some consumer of it feeds an instruction with a higher index than
     * the store.
     */
    private fun isPendingAt(value: FrameValue, index: Int) = consumers(value).any { consumer ->
        instructions.graph.traverseOut(Data::class, Instruction::class, consumer).any { it.index > index }
    }

    /**
     * A value is unused when nothing consumes it and it belongs to no merge set.
     */
    private fun isUnused(operation: OperationFrameValue) =
        consumers(operation).none() && instructions.mergedConvergesWith(operation).isEmpty()

    private fun consumers(value: FrameValue) =
        instructions.graph.traverseOut(Data::class, OperationFrameValue::class, value)

    private fun temporary(type: JavaType) =
        variableManager.createTemporary(type).also(builder::addTemporaryVariable)
}
