/*
 * Turns the labels, statements and values collected in the BonesBuilderContext into a graph. The
 * graph is published in the task attributes under MutableGraph, where the verification rules read
 * it. The private Builder first adds all nodes, then walks the labeled blocks in order. For each
 * block it links the label to the head statement, statements to their successors and jump targets,
 * variables to the statements that use or assign them, statements to their nested values, and the
 * block label to every handler whose range covers it.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.GraphBuilderSupport
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.MutableGraphBuilder
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.type.JavaTypes
import javax.inject.Provider

/**
 * Builds the bones graph from the [BonesBuilderContext]: control flow between labels and statements, data flow
 * between variables and statements, operands and local-variable metadata.
 */
class BoneGraphBuilderTask(@Suppress("UNUSED_PARAMETER") typesProvider: Provider<JavaTypes>) : Task {
    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<BonesBuilderContext>()
        val graph = MutableGraphBuilder<NodeEntity, EdgeEntity>().apply {
            allowParallelEdges = true
        }.build()
        Builder(graph, builderContext).build()
        // Stored under MutableGraph::class, which is the key BoneGraphVerificationRule reads back.
        context.attributes.put(MutableGraph::class, graph)
    }

    private class Builder(
        graph: MutableGraph<NodeEntity, EdgeEntity>,
        private val context: BonesBuilderContext
    ) : GraphBuilderSupport(graph) {

        override fun build(): Graph<NodeEntity, EdgeEntity> {
            val blocks = context.labeledBlocks.values
            // listOfNotNull drops a null method. The entry and exit sentinels are always added
            // because control and throws edges may point at them.
            listOfNotNull(context.method, SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL).forEach(graph::addNode)
            (blocks.map { it.label } + context.exceptionHandlers + context.localVariableMetadata + context.variables +
                context.values).forEach(graph::addNode)

            // The entry sentinel leads to the first block's label; with no blocks, the entry has
            // no successor.
            blocks.firstOrNull()?.let { control(SentinelLabel.ENTRY_LABEL, it.label) }
            context.statements.firstOrNull()?.tag(ControlTags.ENTRY)

            for (block in blocks) {
                val statements = block.statements
                // An empty block only passes control on to the next block's label, and the final
                // empty block gets no edge at all.
                if (statements.isEmpty()) {
                    block.next?.let { control(block.label, it.label) }
                } else {
                    statements.first().tag(ControlTags.HEAD)
                    statements.last().tag(ControlTags.TAIL)
                    // control returns null for a self edge, hence the safe call before tagging.
                    control(block.label, block.head)?.tag(StructureTags.LABEL_HEAD)
                }
                statements.forEachIndexed { i, statement ->
                    addControlFlow(statement, if (i + 1 < statements.size) statements[i + 1] else block.next?.label)
                    addDataFlow(statement)
                    contain(statement, statement.values)
                }
                // A handler applies when the block label's index lies in its scope, with start
                // inclusive and end exclusive. distinct avoids duplicate edges when several
                // handlers share a label, and a handler's own block never throws to itself.
                context.exceptionHandlers
                    .filter { block.label.index >= it.scope.start.index && block.label.index < it.scope.end.index }
                    .map { it.label }
                    .distinct()
                    .forEach { if (it != block.label) addThrowsEdge(block.label, it) }
            }

            context.variableMetadata.forEach { (variable, metadata) -> addMetaEdge(variable, metadata) }
            return graph
        }

        /**
         * Control flow from [statement] to its jump targets, and to [next] (a statement or the next block's label)
         * unless it never falls through.
         */
        private fun addControlFlow(statement: BoneStatement, next: NodeEntity?) {
            // For example, an IfStatement that ends a block, with target L2 and next block L1,
            // yields labels {L2, L1} and statements {first of L2, first of L1}. When L1 and L2
            // coincide, each set collapses to a single entry.
            val targets: Collection<BoneLabel> = when (statement) {
                is GotoStatement -> listOf(statement.label)
                is IfStatement -> listOf(statement.label)
                is SwitchStatement -> statement.labels.values + statement.defaultLabel
                is ReturnStatement -> listOf(SentinelLabel.EXIT_LABEL)
                else -> emptyList()
            }
            // Goto, switch, return and throw never continue to the following code; if statements
            // and all other statements do.
            val falls = statement !is GotoStatement && statement !is SwitchStatement &&
                statement !is ReturnStatement && statement !is ThrowStatement
            val labels = LinkedHashSet(targets)
            val statements = LinkedHashSet<NodeEntity>()
            if (falls && next is BoneLabel) labels += next
            if (falls && next is BoneStatement) statements += next
            // Each non-sentinel label is also resolved through the context to a statement, and
            // that statement gets its own control edge. Sentinels resolve to no statement.
            labels.mapNotNullTo(statements) { if (it is SentinelLabel) null else context.getFirstOrNextStatementOrNull(it) }
            labels.forEach { control(statement, it) }
            statements.forEach { control(statement, it) }
            // A throw links to its handler's label, or to the exit sentinel when it has no
            // handler.
            if (statement is ThrowStatement) {
                addThrowsEdge(statement, statement.handler?.label ?: SentinelLabel.EXIT_LABEL)
            }
        }

        /**
         * Self edges are skipped and reported as null, for example a goto whose target label
         * resolves back to the goto itself.
         */
        private fun control(source: NodeEntity, target: NodeEntity) =
            if (source != target) addControlEdge(source, target) else null

        /**
         * Data flow from the variables a statement uses, and to the variable it assigns.
         */
        private fun addDataFlow(statement: BoneStatement) {
            val target = (statement as? AssignStatement)?.variable as? BoneVariable
            // A top-level value identical to the assigned variable is not counted as a use.
            // Variables nested inside expressions are collected recursively and deduplicated, so
            // each gets a single data edge.
            statement.values
                .flatMap { if (it === target) emptyList() else usedVariables(it) }
                .distinct()
                .forEach { addDataEdge(it, statement) }
            target?.let { addDataEdge(statement, it) }
        }

        private fun usedVariables(value: BoneValue): List<BoneVariable> = when (value) {
            is BoneVariable -> listOf(value)
            is BoneExpression -> value.values.flatMap { usedVariables(it) }
            else -> emptyList()
        }

        private fun contain(owner: NodeEntity, values: List<BoneValue>) {
            values.forEach {
                addContainsEdge(owner, it)
                if (it is BoneExpression) contain(it, it.values)
            }
        }
    }
}
