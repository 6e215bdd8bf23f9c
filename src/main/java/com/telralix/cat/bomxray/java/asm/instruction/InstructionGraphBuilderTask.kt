/*
 * Task that reads the InstructionsBuilderContext filled by the data-flow analysis, builds a
 * directed instruction graph from it, and stores the graph in the task attributes under
 * MutableGraph. The nested Builder first adds every node. It then adds control edges from the
 * method through ENTRY to the first instruction and along the recorded successors, plus EXIT edges
 * for reached returns and unhandled throws, and Throws edges to handlers. Next come Data edges for
 * operations and Merged edges for merges. Finally, Meta edges link parameters, loads and stores to
 * their local-variable metadata.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.GraphBuilderSupport
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.MutableGraphBuilder
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Builds the instruction graph from the [InstructionsBuilderContext] and stores it as the task's [MutableGraph].
 */
class InstructionGraphBuilderTask : Task {
    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<InstructionsBuilderContext>()
        // Parallel edges are allowed because the same two nodes may be joined by more than one
        // edge; self loops are rejected by the graph itself.
        val graph = MutableGraphBuilder<NodeEntity, EdgeEntity>().apply {
            isDirected = true
            allowSelfLoops = false
            allowParallelEdges = true
        }.build()
        // The Builder adds to this same graph object, so the graph stored next is the finished
        // one.
        Builder(graph, builderContext).build()
        context.attributes.put(MutableGraph::class, graph)
    }

    private class Builder(
        graph: MutableGraph<NodeEntity, EdgeEntity>,
        private val context: InstructionsBuilderContext
    ) : GraphBuilderSupport(graph) {
        private val entry = SentinelLabel.ENTRY_LABEL
        private val exit = SentinelLabel.EXIT_LABEL

        override fun build(): Graph<NodeEntity, EdgeEntity> {
            val instructions = context.instructions.values
            (listOf(context.method, entry, exit) + context.labels + instructions + context.values + context.operations +
                context.exceptionHandlers + context.localVariableMetadata).forEach { graph.addNode(it) }

            // Control flow
            addControlEdge(context.method, entry)
            // Precondition: the method has at least one instruction, since first() throws on an
            // empty collection; that instruction is where control enters.
            addControlEdge(entry, instructions.first())
            context.controlEndpoints.forEach { (instruction, successor) -> addControlEdge(instruction, successor) }
            // reached is the first instruction plus every instruction named as a successor in any
            // control endpoint; a return never named as a successor gets no EXIT edge.
            val reached = context.controlEndpoints.mapTo(mutableSetOf(instructions.first())) { it.second }
            instructions.filterIsInstance<ReturnInstruction>().filter { it in reached }.forEach { addControlEdge(it, exit) }
            // Each exception endpoint records its handler for the instruction, then links the
            // instruction by Throws to the handler's instruction and to the handler's label, each
            // at most once.
            context.exceptionControlEndpoints.forEach { (instruction, handlerInstruction, handler) ->
                context.instructionExceptionHandlers.put(instruction, handler)
                // A handler may lie in its own range
                if (instruction != handlerInstruction) addThrowsEdgeOnce(instruction, handlerInstruction)
                addThrowsEdgeOnce(instruction, handler.label)
            }
            // Must run after the exception loop, which fills instructionExceptionHandlers; a
            // reached throw without a handler entry gets a Throws edge to EXIT, and the outcome is
            // kept in throwInstructionsHandled.
            instructions.filterIsInstance<ThrowInstruction>().filter { it in reached }.forEach {
                val handled = context.instructionExceptionHandlers.containsKey(it)
                context.throwInstructionsHandled[it] = handled
                if (!handled) addThrowsEdge(it, exit)
            }
            // Each label instruction gets a Creates edge to its label; LabelBlockSanity checks
            // that each label has exactly one such creator.
            instructions.filterIsInstance<LabelInstruction>().forEach { addCreatesEdge(it, it.label) }

            // Data flow
            context.operations.forEach { operation ->
                operation.values.distinct().forEach { addDataEdge(it, operation) }
                // getValue throws if the operation's instruction has no entry; every operation
                // feeds the instruction that produced it.
                addDataEdge(operation, context.instructions.getValue(operation.instruction))
                // A return operation also feeds the expected return-type value, linking the
                // returned value to the method's return type.
                if (operation is ReturnOperationFrameValue) addDataEdge(operation, operation.expected)
            }
            // Each recorded merge pair becomes one Merged edge, so a value merged with several
            // others gets one edge to each.
            context.mergedValues.entries().forEach { (value1, value2) -> graph.addEdge(value1, value2, Merged()) }

            // Local-variable metadata of parameters (in scope at the head label) and of loads and stores
            val headLabel = context.labels.first()
            // The scope is half-open, from the start label's index up to but not including the end
            // label's index; for example, start 2 and end 7 covers indexes 2 through 6.
            context.localVariableMetadata.forEach { metadata ->
                val scope = metadata.scope.start.index until metadata.scope.end.index
                // A parameter matches when its local index equals the metadata index and the
                // method's first label lies within the scope.
                context.values.filterIsInstance<ParameterFrameValue>()
                    .filter { it.index == metadata.index && headLabel.index in scope }
                    .forEach { addMetaEdge(it, metadata) }
                // A load or store matches by slot and by its own label lying within the scope, so
                // a slot reused by two variables is split between their metadata.
                context.operations.filterIsInstance<CopyOperationFrameValue>()
                    .filter { it.slot == metadata.index && it.label.index in scope }
                    .forEach { addMetaEdge(it, metadata) }
            }
            return graph
        }

        /**
         * Skips the edge when a Throws edge already joins the pair, because parallel edges are
         * allowed and several handler ranges may lead to the same target.
         */
        private fun addThrowsEdgeOnce(source: NodeEntity, target: NodeEntity) {
            if (graph.edgesConnecting(source, target).none { it is Throws }) addThrowsEdge(source, target)
        }
    }
}
