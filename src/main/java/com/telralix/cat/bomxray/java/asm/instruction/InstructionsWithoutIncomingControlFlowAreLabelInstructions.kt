/*
 * Checks a built instruction graph for reachable non-label instructions that have no incoming
 * control flow, and reports each one to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Every reachable instruction that is not a [LabelInstruction] must have at least one incoming
 * control-flow edge.
 */
internal object InstructionsWithoutIncomingControlFlowAreLabelInstructions : InstructionGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types
      .find<Instruction>()
      .filter { !it.hasTag(ControlTags.UNREACHABLE) }
      .forEach { instruction ->
        val index = instructionIndex(instruction)
        // Label instructions are exempt; for the rest, any incoming ControlFlowEdge is enough, so
        // a single predecessor passes.
        if (instruction !is LabelInstruction && !graph.traverseIn(ControlFlowEdge::class, instruction).any()) {
          context.failure("Instruction that is not a LabelInstruction has no incoming control flow: [$index]: $instruction")
        }
      }
  }
}
