/*
 * Removes Merged edges between frame values whose data uses never meet along control flow. For
 * each merge that does converge, it records a MERGE-tagged DefUse edge between the instructions or
 * parameter behind the two values. First, all Data edges are copied into a directed graph and
 * transitively closed, so every node reachable by data from a value can be looked up directly.
 * Convergence is then tested on the subgraph of instruction nodes and Control edges, once forward
 * and once backward. Removals are gathered and applied only after the scan, so the graph is not
 * changed while its Merged edges are still being iterated.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.graph.GraphBuilder
import com.google.common.graph.Graphs
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.isReachableAStar
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.tag.tag
import mu.KotlinLogging

class PruneSpuriousMergesTask : Task {

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require(InstructionsBuilderContext::class)
        val instructions = builderContext.instructions
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        val dataEdgesGraph =
            GraphBuilder.directed()
                .build<NodeEntity>()

        // Only the endpoints of each Data edge are copied, so edge objects and their tags are not
        // part of this view.
        graph.types.find(Data::class)
            .forEach { edge -> dataEdgesGraph.putEdge(graph.incidentNodes(edge)) }

        // After closure, the successors of a value are all nodes reachable from it through one or
        // more Data edges. For example, value -> X -> Y gives both X and Y.
        val transitivelyClosedDataEdgesGraph =
            Graphs.transitiveClosure(dataEdgesGraph)

        val nodes = transitivelyClosedDataEdgesGraph.nodes()

        // A value with no Data edge is absent from the closure graph, and successors() would
        // reject it, so such a value yields an empty sequence.
        val instructionsRelatedToValue = { valueNode: FrameValue ->
            when (nodes.contains(valueNode)) {
                true -> transitivelyClosedDataEdgesGraph.successors(valueNode)
                    .asSequence()
                    .filterIsInstance<Instruction>()
                else -> emptySequence<Instruction>()
            }
        }

        // The search is restricted to instruction nodes and Control edges, so convergence is
        // judged by control flow alone.
        val instructionsControlGraph = graph.subgraph(instructions.values.toSet(), graph.types.find(Control::class).toSet())

        val mergeEdgesToRemove = mutableSetOf<Merged>()

        graph.types.find(Merged::class)
            .forEach { mergeEdge ->
                InterruptHelper.maybeInterrupt()

                val endpoints = graph.incidentNodes(mergeEdge)
                val aVal = endpoints.nodeU() as FrameValue
                val bVal = endpoints.nodeV() as FrameValue

                log.trace { "Computing merge convergence between: $aVal and $bVal" }

                val aDataSuccessorInstructions = instructionsRelatedToValue(aVal)
                val bDataSuccessorInstructions = instructionsRelatedToValue(bVal)

                // The merge converges if an instruction using b reaches one using a under
                // convergesForward, or if one using a reaches one using b under convergesBackward.
                // The second search runs only when the first fails.
                val mergeConverges = instructionsControlGraph.isReachableAStar(
                    bDataSuccessorInstructions,
                    aDataSuccessorInstructions.toSet(),
                    InstructionsBuilderContext::convergesForward
                ) || instructionsControlGraph.isReachableAStar(
                    aDataSuccessorInstructions,
                    bDataSuccessorInstructions.toSet(),
                    InstructionsBuilderContext::convergesBackward
                )

                if (!mergeConverges) {
                    log.trace { "Does not converge" }
                    mergeEdgesToRemove += mergeEdge
                    return@forEach
                }

                // An operation value is replaced by the instruction node that carries the same
                // instruction, and first throws if no such node exists. Any other value is used as
                // it is.
                val instructionA =
                    if (aVal is OperationFrameValue) instructions.values.first { it.instruction == aVal.instruction }
                    else aVal

                val instructionB =
                    if (bVal is OperationFrameValue) instructions.values.first { it.instruction == bVal.instruction }
                    else {
                        // Besides operation values, only a ParameterFrameValue is accepted on the
                        // b side. Any other kind fails this check with an IllegalStateException.
                        check(bVal is ParameterFrameValue)
                        bVal
                    }

                // For loops, it's possible to have self data/loop edges
                if (instructionA != instructionB) {
                    // The DefUse edge runs from the a side to the b side and is tagged MERGE, so
                    // it can be told apart from ordinary def-use edges.
                    val defUse = DefUse()
                    defUse.tag(DataTags.MERGE)
                    graph.addEdge(instructionA, instructionB, defUse)
                }

                log.trace { "Converges" }
            }

        mergeEdgesToRemove.forEach(graph::removeEdge)
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
