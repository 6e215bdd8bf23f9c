/*
 * Verification rule making three checks on the sentinel labels. There must be a Control edge from
 * ENTRY to the instruction at index 0, and EXIT must have no outgoing edge of any kind. If a
 * return or throw is not tagged unreachable, EXIT must also be reachable from ENTRY in the
 * control-flow graph.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * ENTRY leads to the first instruction, EXIT leads nowhere, and EXIT is reached when the method can return or throw.
 */
internal object SentinelEntryExitReachability : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Only Instruction targets count, so Control edges from ENTRY that reach only later
        // instructions still fail.
        if (graph.traverseOut(Control::class, Instruction::class, SentinelLabel.ENTRY_LABEL).none { it.index == 0 }) {
            context.failure("No Control edge from SentinelEntry to the first Instruction")
        }
        // outDegree counts edges of every type, not only Control.
        if (graph.outDegree(SentinelLabel.EXIT_LABEL) > 0) {
            context.failure("SentinelExit has out-going edges")
        }
        // Return and throw instructions tagged UNREACHABLE are ignored. A method with no remaining
        // exit, such as one ending in an endless loop, skips the path check below.
        val exits = graph.types.find<Instruction>()
            .filter { (it is ReturnInstruction || it is ThrowInstruction) && !it.hasTag(ControlTags.UNREACHABLE) }
        if (exits.any() && !controlFlowGraph(graph).isReachable(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)) {
            context.failure("SentinelExit not reachable from SentinelEntry")
        }
    }
}
