/*
 * Checks that the entry sentinel dominates each instruction in the control flow graph.
 * Instructions that pass the UNREACHABLE/DEAD_END tag filter, minus the set from
 * labelsAndInstructionsToExclude, are joined with both sentinels into a subgraph over
 * ControlFlowEdge edges. A dominator tree is built from the entry, and each node is then looked up
 * in it.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object SentinelEntryDominatesAllInstructions : InstructionGraphVerificationRule() {
  override fun verify(
    context: RuleContext,
    graph: MutableGraph<NodeEntity, EdgeEntity>,
  ) {
    val instructionsToExclude = labelsAndInstructionsToExclude(graph)
    val instructions =
        graph.types.find(Instruction::class).filterNot {
          it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END)
        } -
            instructionsToExclude
    // Both sentinels are added so that the dominance root and the exit are part of the extracted
    // subgraph.
    val allNodes = instructions + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)
    val cfg =
        graph.extract(allNodes, graph.types.find(ControlFlowEdge::class))

    val allDominatedNodes =
        cfg.dominance(
                SentinelLabel.ENTRY_LABEL,
            )
            .dominatorTree(true)

    allNodes.forEach { node ->
      val index = instructionIndex(node)
      // Sentinels pass outright, and so do nodes left out of the tree. Only instructions inside
      // the tree can fail, by having no path to the entry.
      val dominated =
          if (node in instructionsToExclude || node is SentinelLabel) {
            true
          } else if (!allDominatedNodes.containsNode(node)) {
            true
          } else {
            allDominatedNodes.isReachable(node, SentinelLabel.ENTRY_LABEL)
          }

      if (!dominated) {
        // The failure is recorded and the loop goes on, so each undominated instruction is
        // reported.
        context.failure("Instruction not dominated by Sentinel entry: [$index]: $node")
      }
    }
  }
}
