/*
 * Checks that each LabelInstruction not tagged UNREACHABLE has an incoming ControlFlowEdge from
 * the entry sentinel or from any Instruction. For each label it makes two inbound traversals and
 * reports a failure, with the label's instruction index, when neither finds a predecessor.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Ensure that every [LabelInstruction] (except for unreachable ones) has an incoming [ControlFlowEdge]
 * from an [Instruction] or the entry [SentinelLabel].
 */
internal object IncomingControlFlowForLabelInstruction : InstructionGraphVerificationRule() {
  override fun verify(
      context: RuleContext,
      graph: MutableGraph<NodeEntity, EdgeEntity>
  ) {
    // Labels tagged UNREACHABLE are dropped here, so they can never fail this rule.
    val labelInstructions = graph.types.find<LabelInstruction>()
        .filterNot { instruction -> instruction.hasTag(ControlTags.UNREACHABLE) }

    labelInstructions.forEach { instruction ->
      val index = instructionIndex(instruction)

      // Each any() stops at the first matching predecessor, so only existence is tested.
      val incomingFromEntry = graph.traverseIn(ControlFlowEdge::class, SentinelLabel.ENTRY_LABEL::class, instruction).any()
      val incomingFromInstructions = graph.traverseIn(ControlFlowEdge::class, Instruction::class, instruction).any()

      // This return@forEach skips only the current label, not the rest of verify.
      if (incomingFromEntry || incomingFromInstructions) return@forEach

      // Each failure is recorded and the loop goes on, so every label without a predecessor is
      // reported.
      context.failure("No ControlFlowEdge predecessor from an Instruction or SentinelEntry for LabelInstruction: [$index]: $instruction")
    }
  }
}
