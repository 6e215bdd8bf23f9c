/*
 * Verification rule on the instruction graph with two checks. First, each ReturnInstruction not
 * tagged UNREACHABLE must have a Control edge to EXIT_LABEL. Second, every ControlFlowEdge
 * entering EXIT_LABEL must be either a Control edge from a ReturnInstruction or a Throws edge from
 * a ThrowInstruction. Edges into EXIT of other kinds are not inspected.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Reachable returns flow (Control) to EXIT, and only returns (Control) and throws (Throws) flow to EXIT.
 */
internal object ControlFlowFromReturnToSentinelExit : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find<ReturnInstruction>()
            .filterNot { it.hasTag(ControlTags.UNREACHABLE) }
            .filter { SentinelLabel.EXIT_LABEL !in graph.traverseOut(Control::class, it) }
            .forEach { context.failure("No Control edge to SentinelExit for ReturnInstruction: [${instructionIndex(it)}]: $it") }
        graph.inEdges(SentinelLabel.EXIT_LABEL).filterIsInstance<ControlFlowEdge>().forEach { edge ->
            val source = graph.incidentNodes(edge).source()
            // && binds tighter than ||, so this reads as (Control from a return) or (Throws from a
            // throw); a Throws edge from a return, for example, fails.
            if (!(edge is Control && source is ReturnInstruction || edge is Throws && source is ThrowInstruction)) {
                context.failure("ControlFlowEdge to SentinelExit not from a ReturnInstruction or ThrowInstruction: $edge from $source")
            }
        }
    }
}
