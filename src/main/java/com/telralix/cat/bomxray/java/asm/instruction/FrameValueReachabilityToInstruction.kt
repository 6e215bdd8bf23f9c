/*
 * Checks that each non-void operation frame value in the instruction graph can reach at least one
 * instruction. It builds a subgraph limited to instructions, all frame values and the entry and
 * exit sentinel labels. It then runs a reachability query from each candidate frame value to the
 * full instruction set. Each frame value that cannot reach one is reported to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaVoidType

/**
 * Ensure that each [FrameValue] can reach at least one [Instruction] via [Data] edges and/or [ControlFlowEdge]s.
 */
internal object FrameValueReachabilityToInstruction : InstructionGraphVerificationRule() {
  override fun verify(
      context: RuleContext,
      graph: MutableGraph<NodeEntity, EdgeEntity>
  ) {
    val instructions = graph.types.find<Instruction>()
    val voidReturnTypeFrameValues = graph.types.find<ReturnTypeFrameValue>()
        .filter { frameValue -> frameValue.type == JavaVoidType }

    // void return values are not checked
    val frameValues: Sequence<WrappedFrameValue> = graph.types.find<OperationFrameValue>() - voidReturnTypeFrameValues
    // Every FrameValue is a node here, not only the checked ones, so a path may pass through other
    // frame values. The sentinels allow paths through entry or exit.
    val dataControlNodes = (instructions +
        graph.types.find<FrameValue>() +
        setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)).toSet()
    val dataControlGraph = graph.subgraph(dataControlNodes)

    for (frameValue in frameValues) {
      // The target set is every instruction, so reaching any one of them passes. A failure does
      // not stop the loop, so all failing values are reported.
      if (!dataControlGraph.isReachable(setOf(frameValue).asSequence(), instructions.toSet())) {
        context.failure("FrameValue should be able to reach at least one Instruction via Data and/or ControlFlowEdges " +
            "[${frameValue}]: slot ${frameValue.slot}")
      }
    }
  }
}
