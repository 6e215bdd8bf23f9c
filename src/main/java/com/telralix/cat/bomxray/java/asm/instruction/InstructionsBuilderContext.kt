/*
 * Collects everything learned while turning one method's bytecode into instructions: the method
 * shell, exception handlers, local-variable metadata, instruction wrappers, control and exception
 * edges, and data-flow values. init must run first, because it sets the label manager that
 * addInstruction resolves labels through, along with the label order. Instructions must be added
 * before any edge that names them, since the edge methods look up both ends in the instructions
 * map. The collections are public and mutable, so later steps read them directly.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.type.Type
import kotlin.collections.last
import mu.KLogger
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LineNumberNode

class InstructionsBuilderContext {
  companion object {
    val log: KLogger = KotlinLogging.logger { }

    /**
     * Gives a sort key for graph nodes. The entry sentinel scores 0 and the exit sentinel scores
     * Int.MAX_VALUE. Each instruction scores its index plus one, so instruction 0 scores 1 and
     * still follows the entry. Any other node scores -1.
     */
    internal fun score(node: NodeEntity) =
      if (node is Instruction) node.index + 1
      else if (node == SentinelLabel.ENTRY_LABEL) 0
      else if (node == SentinelLabel.EXIT_LABEL) Int.MAX_VALUE
      else -1
  }

  lateinit var methodContext: MethodContext
  lateinit var labelManager: BoneLabelManager

  lateinit var method: BoneMethod

  lateinit var labels: List<BoneLabel>

  /**
   * Stays -1 until some caller assigns it; nothing in this class sets it.
   */
  var maxLocals = -1

  var returnType: FrameValue? = null

  val exceptionHandlers = mutableSetOf<BoneExceptionHandler>()

  val localVariableMetadata = mutableSetOf<LocalVariableMetadata>()

  /**
   * Keyed by the ASM node; adding the same node again replaces its earlier wrapper.
   */
  var instructions = mutableMapOf<AbstractInsnNode, Instruction>()

  /**
   * Pairs are (from, to); because this is a set, a repeated edge is stored once.
   */
  val controlEndpoints = mutableSetOf<Pair<Instruction, Instruction>>()

  val exceptionControlEndpoints = mutableSetOf<Triple<Instruction, Instruction, BoneExceptionHandler>>()
  val instructionExceptionHandlers = HashMultimap.create<Instruction, BoneExceptionHandler>()
  val throwInstructionsHandled = mutableMapOf<ThrowInstruction, Boolean>()

  val values = mutableSetOf<FrameValue>()
  /**
   * A list rather than a set, so insertion order is kept and addReturnOperation can read the most
   * recent operation.
   */
  val operations = mutableListOf<OperationFrameValue>()
  val valueProducers = HashMultimap.create<FrameValue, Instruction>()
  val valueConsumers = HashMultimap.create<FrameValue, Instruction>()
  /**
   * Keyed by the first value passed to mergeValue; a repeated pair is kept once.
   */
  val mergedValues = HashMultimap.create<FrameValue, FrameValue>()

  //
  // Mutation
  //

  fun init(context: MethodContext, labelManager: BoneLabelManager) {
    log.trace { "Init" }

    methodContext = context

    this.labelManager = labelManager

    method = BoneMethod(context.declaringClass, context.method.name, context.parameters, context.returns)
    if (context.isStatic) {
      method.tag(StructureTags.STATIC)
    }

    labels = labelManager.order
  }

  fun addExceptionHandler(type: JavaType, label: BoneLabel, scope: BoneScope, finally: Boolean): BoneExceptionHandler {
    val handler = BoneExceptionHandler(type, label, scope, finally)
    if (finally) {
      handler.tag(StructureTags.FINALLY)
    }
    log.trace { "Add exception-handler: $handler" }
    exceptionHandlers.add(handler)
    return handler
  }

  fun addLocalVariableMetadata(name: String, type: JavaType, scope: BoneScope, index: Int): LocalVariableMetadata {
    val metadata = LocalVariableMetadata(name, type, scope, index)
    log.trace { "Add local-variable: $metadata" }
    localVariableMetadata.add(metadata)
    return metadata
  }

  fun addInstruction(node: AbstractInsnNode, index: Int, block: BoneLabel): Instruction {
    // Wraps the node in the subclass that matches its kind. Label, line-number and frame nodes are
    // matched by type before any opcode test, so only real instructions reach the return and
    // ATHROW checks, and the return test runs first.
    val instruction = when (node) {
      is LabelNode -> LabelInstruction(node, index, block, labelManager[node.label])

      is LineNumberNode -> {
        // The line's start label is resolved through the label manager, so init must already have
        // run.
        val location = BoneLocation(node.line, labelManager[node.start])
        LocationInstruction(node, index, block, location)
      }

      is FrameNode -> FrameInstruction(node, index, block)

      is JumpInsnNode -> JumpInstruction(node, index, block, labelManager[node.label])

      else -> when {
        OpcodeHelper.isReturn(node.opcode) -> ReturnInstruction(node, index, block)
        node.opcode == Opcodes.ATHROW -> ThrowInstruction(node, index, block)
        else -> Instruction(node, index, block)
      }
    }
    log.trace { "Add instruction: $instruction" }
    instructions[node] = instruction
    return instruction
  }

  fun addControlEdge(instruction: AbstractInsnNode, successor: AbstractInsnNode) {
    // getValue throws NoSuchElementException if either node was not added through addInstruction
    // first.
    val endpoints = Pair(instructions.getValue(instruction), instructions.getValue(successor))
    log.trace { "Add control endpoints: $endpoints" }
    controlEndpoints.add(endpoints)
  }

  fun addExceptionControlEdge(instruction: AbstractInsnNode, successor: AbstractInsnNode, handler: BoneExceptionHandler) {
    val endpoints = Triple(instructions.getValue(instruction), instructions.getValue(successor), handler)
    log.trace { "Add exception-control endpoints: $endpoints" }
    exceptionControlEndpoints.add(endpoints)
  }

  fun addValue(value: FrameValue): FrameValue {
    log.trace { "Add value: $value" }
    values.add(value)
    return value
  }

  fun addOperation(operation: OperationFrameValue): OperationFrameValue {
    log.trace { "Add operation: $operation" }
    operations.add(operation)
    return operation
  }

  fun addReturnOperation(operation: ReturnOperationFrameValue) {
    val value = operations.last()
    // The last recorded operation must be a unary operation and the return opcode must carry a
    // value; otherwise check throws IllegalStateException. An empty operations list makes last()
    // throw before the check is reached.
    check(value is UnaryOperationFrameValue && OpcodeHelper.isReturnNonVoid(operation.instruction.opcode)) {
      "Mismatched return-operation not paired with unary-operation with non-valid *RETURN opcode"
    }
    log.trace { "Add return-operation: $operation" }
    // Stores a copy whose returned value is that last operation, not the passed operation itself,
    // which is never added.
    operations.add(ReturnOperationFrameValue(operation.instruction, operation.label, operation.type, value, operation.expected))
  }

  fun mergeValue(value1: FrameValue, value2: FrameValue) {
    log.trace { "Merge values: $value1 with: $value2" }
    mergedValues.put(value1, value2)
  }
}
