package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.reachableSet
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.transpose
import mu.KLogger
import mu.KotlinLogging

/**
 * Rule that verifies the instruction graph of the task.
 */
abstract class InstructionGraphVerificationRule : Rule {
    protected val log: KLogger = KotlinLogging.logger(javaClass.name)

    override fun apply(context: RuleContext) {
        verify(context, context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>())
    }

    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)

    protected fun instructionIndex(node: NodeEntity): String = (node as? Instruction)?.index?.toString() ?: node.toString()

    /**
     * The graph with only its [ControlFlowEdge]s.
     */
    protected fun controlFlowGraph(graph: MutableGraph<NodeEntity, EdgeEntity>): Graph<NodeEntity, EdgeEntity> =
        graph.subgraph(graph.nodeSet(), graph.types.find<ControlFlowEdge>().toSet())

    /**
     * Instructions that never reach the EXIT sentinel (code that does not terminate); the dominance and
     * connectivity rules cannot judge them. None when ENTRY itself never reaches EXIT: the method's loop then
     * stays in the graph, and those rules skip a cyclic graph.
     */
    protected fun labelsAndInstructionsToExclude(graph: MutableGraph<NodeEntity, EdgeEntity>): Set<NodeEntity> {
        val terminating = controlFlowGraph(graph).transpose().reachableSet(setOf(SentinelLabel.EXIT_LABEL), true)
        if (SentinelLabel.ENTRY_LABEL !in terminating) return emptySet()
        return graph.types.find<Instruction>().filterNot { it in terminating }.toSet()
    }
}
