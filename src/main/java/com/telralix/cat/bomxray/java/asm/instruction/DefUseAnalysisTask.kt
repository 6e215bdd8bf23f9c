package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.google.common.collect.Sets
import com.google.common.graph.GraphBuilder
import com.google.common.graph.Graphs
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.reachableSubsetAStar
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.untag

import mu.KLogger
import mu.KotlinLogging

import org.objectweb.asm.Opcodes.AALOAD
import org.objectweb.asm.Opcodes.AASTORE
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ASTORE
import org.objectweb.asm.Opcodes.BALOAD
import org.objectweb.asm.Opcodes.BASTORE
import org.objectweb.asm.Opcodes.CALOAD
import org.objectweb.asm.Opcodes.CASTORE
import org.objectweb.asm.Opcodes.DALOAD
import org.objectweb.asm.Opcodes.DASTORE
import org.objectweb.asm.Opcodes.DLOAD
import org.objectweb.asm.Opcodes.DSTORE
import org.objectweb.asm.Opcodes.FALOAD
import org.objectweb.asm.Opcodes.FASTORE
import org.objectweb.asm.Opcodes.FLOAD
import org.objectweb.asm.Opcodes.FSTORE
import org.objectweb.asm.Opcodes.IALOAD
import org.objectweb.asm.Opcodes.IASTORE
import org.objectweb.asm.Opcodes.IINC
import org.objectweb.asm.Opcodes.ILOAD
import org.objectweb.asm.Opcodes.ISTORE
import org.objectweb.asm.Opcodes.LALOAD
import org.objectweb.asm.Opcodes.LASTORE
import org.objectweb.asm.Opcodes.LLOAD
import org.objectweb.asm.Opcodes.LSTORE
import org.objectweb.asm.Opcodes.SALOAD
import org.objectweb.asm.Opcodes.SASTORE
import org.objectweb.asm.tree.AbstractInsnNode

class DefUseAnalysisTask : Task {

  private lateinit var instructions: Map<AbstractInsnNode, Instruction>
  private lateinit var graph: MutableGraph<NodeEntity, EdgeEntity>
  /**
   * This stays -1 until run reads the method's maxLocals, so both slot loops run zero times before
   * that.
   */
  private var maxLocals = -1

  companion object {
    private val log: KLogger = KotlinLogging.logger {}

    private const val PARAMETER_INSTRUCTION_INDEX = -1
  }

  override fun run(context: TaskContext) {
    val builderContext = context.attributes.require<InstructionsBuilderContext>()
    instructions = builderContext.instructions
    maxLocals = builderContext.methodContext.method.maxLocals
    graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

    val (slotToDefines, slotToUses) = identifyDefsAndUses()

    //
    // Parameter definitions
    //

    val parameters = graph.types.find<ParameterFrameValue>()
    parameters.forEach { parameter ->
      // Treat all parameters as being defined
      parameter.tag(DataTags.DEFINES)

      // Iterate along out-going edges of all operations that use this value and link the parameter to the
      // first instruction reached from each of those operations.
      val instructions = mutableListOf<Instruction>()
      // The path runs parameter to operation to instruction. Only the first instruction after each
      // operation is linked, and operations with none are skipped.
      graph.traverseOut(Data::class, OperationFrameValue::class, parameter).forEach { operation ->
        val instruction = graph.traverseOut(Data::class, Instruction::class, operation).firstOrNull()
        if (instruction != null) {
          instructions.add(instruction)
        }
      }
      instructions.forEach { instruction ->
        graph.addEdge(parameter, instruction, DefUse())
      }
    }

    //
    // Slotted definitions
    //

    for (slot in 0 until maxLocals) {
      log.trace { "Finding def -> use chains and compute webs for slot: $slot" }

      // Pull out the defines and uses for the current slot
      val defines = slotToDefines.getValue(slot)
      val uses = slotToUses.getValue(slot)
      if (defines.isEmpty() && uses.isEmpty()) {
        continue
      }

      // First, identify any reaching definitions for each use
      val usesToReachingDefs = computeDefUseChains(uses, defines)

      // Write edges between the uses and the reaching definitions
      usesToReachingDefs.forEach { use, def ->
        log.trace { "Reaching definition: ${def.index} -> ${use.index}" }
        graph.addEdge(def, use, DefUse())
      }

      // Only include parameter values of this slot that have def-use edges.
      val parameterDefines = parameters.filter {
        // The DefUse edges that count here include those added in the parameter pass above.
        it.index == slot && graph.incidentEdges(it).filterIsInstance<DefUse>().any()
      }.toSet()

      // Now we can compute the definition-use chain webs.
      val defUseNodes = Sets.union(uses, Sets.union(defines, parameterDefines))
      if (defUseNodes.isNotEmpty()) {
        val webCount = computeWebs(defUseNodes)
        log.trace { "Slot $slot has $webCount webs" }
      }
    }
  }

  private fun identifyDefsAndUses(): Pair<Map<Int, Set<Instruction>>, Map<Int, Set<Instruction>>> {
    val slotToInstructions = instructions.values
      .asSequence()
      .filter { it.slot != null }
      .groupBy { it.slot }

    val slotToDefines = mutableMapOf<Int, MutableSet<Instruction>>()
    val slotToUses = mutableMapOf<Int, MutableSet<Instruction>>()

    // Every slot below maxLocals gets a set, even an empty one, so the getValue calls in run never
    // throw. Slots at or above maxLocals are skipped.
    for (slot in 0 until maxLocals) {
      val defines = slotToDefines.getOrPut(slot) { linkedSetOf() }
      val uses = slotToUses.getOrPut(slot) { linkedSetOf() }
      slotToInstructions[slot]?.forEach { instruction ->
        when (instruction.opcode) {
          // Any of these opcodes that has a slot is classed by opcode alone. Opcodes not listed
          // here leave the instruction untagged.
          ILOAD, LLOAD, FLOAD, DLOAD, ALOAD, IALOAD, LALOAD, FALOAD, DALOAD, AALOAD, BALOAD, CALOAD, SALOAD -> {
            instruction.tag(DataTags.USES)
            uses.add(instruction)
          }

          ISTORE, LSTORE, FSTORE, DSTORE, ASTORE, IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE -> {
            instruction.tag(DataTags.DEFINES)
            defines.add(instruction)
          }

          IINC -> {
            // IINC both reads and writes a slot, so it must have been rewritten into separate load
            // and store instructions before this task runs.
            throw IllegalStateException("Unexpected IINC instruction; IINC instructions should be replaced")
          }
        }
      }
    }

    return Pair(slotToDefines, slotToUses)
  }

  private fun computeDefUseChains(uses: Set<Instruction>, defines: Set<Instruction>): Multimap<Instruction, Instruction> {
    // Create a copy of the graph of just the instruction-nodes and -edges
    val instructionControlGraph = GraphBuilder.directed().allowsSelfLoops(true).build<NodeEntity>()
    // Instructions of every slot are added, not just this slot's, so paths may run through
    // unrelated instructions.
    instructions.values.forEach(instructionControlGraph::addNode)
    instructionControlGraph.nodes().forEach { node ->
      graph.outEdges(node).forEach { edge ->
        if (edge is ControlFlowEdge) {
          // NOTE: We have an outgoing CF edge from an instruction... this should be a RHS of the CFE
          val successor = graph.incidentNodes(edge).adjacentNode(node)
          // Only control-flow edges that lead to another known instruction are kept; edges to
          // other node kinds are dropped.
          if (successor is Instruction && instructionControlGraph.nodes().contains(successor)) {
            instructionControlGraph.putEdge(node, successor)
          }
        }
      }
    }

    // Create an induced sub-graph that excludes `def` nodes
    val inducedGraph = Graphs.inducedSubgraph(instructionControlGraph, Sets.difference(instructionControlGraph.nodes(), defines))
    // NOTE: We're going to remove nodes from the graph one at a time and having a pre-determined view of the graph
    //       used to set up the sub-graph won't help us as we need to "re-insert" a node for each iteration
    val trimmedSubgraph = MutableBasicGraph(inducedGraph)

    val usesToReachingDefs = HashMultimap.create<Instruction, Instruction>()
    // Each definition is re-inserted alone into a graph holding no other definitions, so a path
    // that meets another store to this slot stops there. That is how a later definition kills an
    // earlier one. The node is removed again after the search.
    defines.forEach { def ->
      // Quit early if interrupted
      InterruptHelper.maybeInterrupt()

      // Add the node and it's edges
      trimmedSubgraph.addNode(def)
      // Only edges to nodes still present are restored, which keeps every other definition out of
      // the search.
      instructionControlGraph.successors(def).forEach { successor ->
        if (trimmedSubgraph.containsNode(successor)) {
          trimmedSubgraph.addEdge(def, successor)
        }
      }
      instructionControlGraph.predecessors(def).forEach { predecessor ->
        if (trimmedSubgraph.containsNode(predecessor)) {
          trimmedSubgraph.addEdge(predecessor, def)
        }
      }

      // Find all the forward-reachable usages of this definition (ignoring uses of other definitions)
      val reachable = reachableSubsetAStar(
        trimmedSubgraph,
        def,
        uses,
        InstructionsBuilderContext::convergesForward
      )
      // A use counts only if it is reachable from this definition without passing another one. A
      // definition is never paired with an instruction at its own index.
      uses.forEach { use ->
        if (use.index != def.index && reachable.contains(use)) {
          usesToReachingDefs.put(use, def)
        }
      }

      // Remove the node before checking the next definition
      trimmedSubgraph.removeNode(def)
    }

    return usesToReachingDefs
  }

  private fun computeWebs(defUseNodes: Set<NodeEntity>): Int {
    val connectedSets = calculateConnectedSets(defUseNodes)
    // Web numbers start at 1 and advance only when a connected set contains an instruction.
    var web = 1
    connectedSets.forEach { nodes ->
      // Extract any (and all) instructions present in the connected set
      var validWeb = false
      val instructionIndicesInWeb = mutableSetOf<Int>()
      nodes.forEach { node ->
        when (node) {
          is Instruction -> {
            validWeb = true
            instructionIndicesInWeb.add(node.index)
            // DEFINES is checked before USES, so the generic tag is replaced by its numbered form.
            if (node.hasTag(DataTags.DEFINES)) {
              node.untag(DataTags.DEFINES)
              node.tag(DataTags.defines(web))
            } else if (node.hasTag(DataTags.USES)) {
              node.untag(DataTags.USES)
              node.tag(DataTags.uses(web))
            }
          }
          is ParameterFrameValue -> {
            node.untag(DataTags.DEFINES)
            node.tag(DataTags.defines(web))
            // -1 marks a parameter and can't be mistaken for a valid instruction index
            instructionIndicesInWeb.add(PARAMETER_INSTRUCTION_INDEX)
          }
          else -> {
            // A set may hold only instructions and parameter values. Any other node kind fails the
            // whole task.
            error("Expected a parameter-value, but got: $node")
          }
        }
      }
      if (validWeb) {
        log.trace { "Web: $instructionIndicesInWeb" }
        web++
      }
    }
    // After three sets with instructions, web is 4 and this returns 3.
    return web - 1
  }

  private fun calculateConnectedSets(defUseNodes: Set<NodeEntity>): List<Set<NodeEntity>> {
    // With no DefUse edges in the graph at all, every node becomes its own one-element set.
    if (graph.types.find<DefUse>().none()) {
      return defUseNodes.map { setOf(it) }
    }

    // Extract a subgraph of the nodes and edges we care about
    val defUseSubgraph = graph.subgraph(defUseNodes, graph.types.find<DefUse>().toSet())

    // Run the connectivity-inspector on the sub-graph.
    val connectivity = ConnectivityInspector(defUseSubgraph)
    val connectedSets = connectivity.connectedSets

    if (log.isTraceEnabled) {
      log.trace { "    connectedSets: ${connectedSets.size}" }
      connectedSets.forEach { set ->
        log.trace { "      connectedSet: ${set.asSequence().filterIsInstance<Instruction>().map { it.index }.toSet()}" }
      }
    }
    return connectedSets
  }
}
