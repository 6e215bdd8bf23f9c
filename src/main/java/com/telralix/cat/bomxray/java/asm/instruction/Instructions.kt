/*
 * Wraps the bone graph of one method and offers typed views of its nodes: the method, parameters,
 * return value, labels, instructions, frame values, exception handlers and control flow edges.
 * Each view is built from the graph's type index on first access and then reused. Lookups such as
 * exceptionHandlerOf and localVariableMetadataOf follow outgoing Throws or Meta edges from a node.
 * Merged edges are copied into a separate directed subgraph, and its connectivity tells which
 * frame values converge. The describe overloads build diagnostic strings, picking the detailed
 * form by runtime type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneLabelIndexComparator
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.MutableGraphBuilder
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.getTypes
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Helper to extract instruction-related types from a bone graph.
 */
class Instructions(val graph: MutableGraph<NodeEntity, EdgeEntity>) {
  /**
   * Type index read once at construction; every lazy view below except the merge views queries
   * this same index.
   */
  private val types = graph.getTypes()

  /**
   * Throws NoSuchElementException if the graph holds no BoneMethod; if it holds several, whichever
   * the index yields first is used.
   */
  val method by lazy { types.find<BoneMethod>().first() }

  /**
   * Sorted with ParameterIndexComparator so that list order follows that comparator rather than
   * index order.
   */
  val parameters by lazy { types.find<ParameterFrameValue>().sortedWith(ParameterIndexComparator()) }

  val operationValues by lazy { types.find<OperationFrameValue>() }

  /**
   * Like method, this throws when the graph holds no ReturnTypeFrameValue.
   */
  val returns by lazy { types.find<ReturnTypeFrameValue>().first() }

  val localVariables by lazy { types.find<LocalVariableMetadata>() }

  val exceptionHandlers by lazy { types.find<BoneExceptionHandler>() }

  val labels by lazy { types.find<BoneLabel>().sortedWith(BoneLabelIndexComparator()) }

  /**
   * First label in comparator order that is not the entry sentinel; labelOf returns it for every
   * parameter, and it throws if no other label exists.
   */
  val headLabel by lazy { labels.first { it != SentinelLabel.ENTRY_LABEL } }

  // lookup of label by name
  private val namedLabels by lazy { labels.associateBy { it.name } }

  // ordered instructions
  val instructions by lazy { types.find<Instruction>().sortedWith(InstructionIndexComparator()) }

  val values by lazy { types.find<FrameValue>() }

  val data by lazy { types.find<Data>() }

  val controlFlowEdges by lazy { types.find<ControlFlowEdge>() }

  /**
   * Resolves a label key by its toString against the label names; an unmatched name gives the text
   * "null".
   */
  val diagnosticHelper = DiagnosticHelper { namedLabels[it.toString()].toString() }

  /**
   * Find all instructions that belong to the given label ordered by position.
   */
  fun instructionsOf(label: BoneLabel): Sequence<Instruction> =
    types.find<Instruction>()
      .filter { it.block == label }
      .sortedWith(InstructionIndexComparator())

  /**
   * Find instruction by ASM instruction node.
   */
  fun instructionOf(instruction: AbstractInsnNode): Instruction =
    instructions.first { it.instruction == instruction }

  /**
   * Find exception handler for instruction, if any.
   */
  fun exceptionHandlerOf(instruction: Instruction): BoneExceptionHandler? =
    graph.traverseOut(Throws::class, BoneLabel::class, instruction)
      .firstOrNull { it !is SentinelLabel }
      ?.let { label -> exceptionHandlers.first { it.label == label } }

  /**
   * Find exception handler for instruction by ASM instruction node, if any.
   */
  fun exceptionHandlerOf(instruction: AbstractInsnNode): BoneExceptionHandler? =
    exceptionHandlerOf(instructionOf(instruction))

  /**
   * Find [LocalVariableMetadata] for [FrameValue], if any.
   */
  fun localVariableMetadataOf(value: FrameValue): LocalVariableMetadata? =
    graph.traverseOut(Meta::class, LocalVariableMetadata::class, value).firstOrNull()

  /**
   * Find label for [FrameValue].
   */
  fun labelOf(value: FrameValue): BoneLabel =
    when (value) {
      is ParameterFrameValue -> headLabel
      is OperationFrameValue -> value.label
      is ExceptionFrameValue -> value.handler
      else -> error("Unable to determine label for value: $value")
    }

  /**
   * Every frame value at either end of any Merged edge; the casts assume Merged edges join only
   * FrameValue nodes, otherwise a ClassCastException is raised.
   */
  private val mergedNodes: Set<FrameValue> by lazy {
    val result = mutableSetOf<FrameValue>()
    graph.getTypes()
      .find<Merged>()
      .forEach { edge ->
        val endpoints = graph.incidentNodes(edge)
        result.add(endpoints.nodeU() as FrameValue)
        result.add(endpoints.nodeV() as FrameValue)
      }
    result
  }

  /**
   * Nodes are added before edges so each merged value is a vertex of the subgraph; self loops and
   * parallel edges are refused by the builder settings.
   */
  private val mergedValueConnectivity by lazy {
    val subgraph = MutableGraphBuilder<FrameValue, Merged>().apply {
      isDirected = true
      allowSelfLoops = false
      allowParallelEdges = false
    }.build()

    mergedNodes.forEach(subgraph::addNode)

    graph.getTypes()
      .find<Merged>()
      .forEach { edge ->
        val endpoints = graph.incidentNodes(edge)

        val endpointU = endpoints.nodeU() as FrameValue
        val endpointV = endpoints.nodeV() as FrameValue

        subgraph.addEdge(endpointU, endpointV, edge)
      }

    ConnectivityInspector(subgraph)
  }

  /**
   * Returns the connected set that contains value in the Merged subgraph. The early return skips
   * building that subgraph for values with no Merged edge, and keeps connectedSetOf from being
   * asked about a vertex the subgraph lacks.
   */
  fun mergedConvergesWith(value: FrameValue): Set<FrameValue> {
    // exit fast if the value is not part of any merge
    if (!mergedNodes.contains(value)) {
      log.trace { "No merge for $value" }
      return emptySet()
    }

    // this will only be computed once (lazy)
    val mergedValues = mergedValueConnectivity.connectedSetOf(value)

    // Guard keeps the per-value loop from running when trace logging is off.
    if (log.isTraceEnabled) {
      log.trace { "Merge: $value converges with ${mergedValues.size} other merged values:" }
      mergedValues.forEach { log.trace { "  $it" } }
    }

    return mergedValues
  }

  /**
   * Sentinel labels print only their own text; other labels add their name, as "label (name)".
   */
  fun describe(label: BoneLabel): String =
    if (label is SentinelLabel) {
      label.toString()
    }
    else {
      "$label (${label.name})"
    }

  /**
   * OperationFrameValue is matched before FrameValue so the overload that lists operand values is
   * chosen.
   */
  fun describe(node: NodeEntity): String =
    when (node) {
      is Instruction -> describe(node)
      is OperationFrameValue -> describe(node)
      is FrameValue -> describe(node)
      else -> node.toString()
    }

  fun describe(edge: EdgeEntity): String = "$edge"

  /**
   * Prefixes the instruction index, so index 3 gives "[3] " followed by the ASM node description.
   */
  fun describe(instruction: Instruction): String =
    StringBuilder().apply {
      append('[').append(instruction.index).append("] ")
      append(
        ToStringBuilder.create(instruction::class)
          .add(diagnosticHelper.describe(instruction.instruction)),
      )
    }.toString()

  /**
   * The values part is added only when there are operands, each described through describe(List).
   */
  fun describe(operation: OperationFrameValue): String =
    ToStringBuilder.create(operation::class)
      .add(diagnosticHelper.describe(operation.instruction))
      .run { if (operation.values.isNotEmpty()) add("values", describe(operation.values)) else this }
      .build()

  fun describe(value: FrameValue): String =
    when (value) {
      is OperationFrameValue -> describe(value)
      else -> value.toString()
    }

  /**
   * Operands are joined with ", ", and nested operations expand recursively.
   */
  fun describe(values: List<FrameValue>): String =
    values.joinToString(", ") { describe(it) }

  companion object {
    /**
     * Logger used for the trace output of mergedConvergesWith.
     */
    private val log = KotlinLogging.logger {}
  }
}
