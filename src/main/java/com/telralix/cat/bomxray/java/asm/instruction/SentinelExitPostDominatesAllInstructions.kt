/*
 * Checks that the exit sentinel post-dominates each instruction. The node selection and subgraph
 * extraction match the entry-dominance rule. The graph is then transposed and its dominator tree
 * is built from the exit. A node fails when that tree has no path from it to the exit. Cyclic
 * graphs end the check early with no failure.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.hasCycle
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.transpose
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object SentinelExitPostDominatesAllInstructions : InstructionGraphVerificationRule() {
  override fun verify(
    context: RuleContext,
    graph: MutableGraph<NodeEntity, EdgeEntity>,
  ) {
    val instructionsToExclude = labelsAndInstructionsToExclude(graph).toSet()
    val instructions =
        graph.types.find(Instruction::class).filterNot {
          it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END)
        } -
            instructionsToExclude
    val allNodes = instructions + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)
    val controlFlowGraph =
        graph.extract(allNodes, graph.types.find(ControlFlowEdge::class))

    // Post-dominance is only checked on acyclic control flow graphs.
    if (controlFlowGraph.hasCycle()) {
      return
    }
    // Dominance on the reversed graph rooted at the exit gives post-dominance. For example,
    // ENTRY→a→b→EXIT reverses to EXIT→b→a→ENTRY, so b post-dominates a.
    val allPostDominatedNodes =
        controlFlowGraph.transpose()
            .dominance(
                SentinelLabel.EXIT_LABEL,
            )
            .dominatorTree(true)

    allNodes.forEach { node ->
      val index = instructionIndex(node)
      // Unlike the entry rule, a node missing from the tree is only logged here. It still goes
      // through the reachability check below. Sentinels are not skipped either.
      if(!allPostDominatedNodes.nodes().contains(node)){
          log.debug { "Node $node not contained in transposedPostDominatorTree: [$index]: $node" }
      }
      if (!allPostDominatedNodes.isReachable(node, SentinelLabel.EXIT_LABEL)) {
        // Recording the failure does not stop the loop, so every node that fails the check is
        // reported.
        context.failure("Instruction not post-dominated by Sentinel exit: [$index]: $node")
      }
    }
  }
}
