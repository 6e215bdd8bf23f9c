/*
 * Verification rule on the bone graph that requires each ReturnStatement to have EXIT_LABEL among
 * the nodes it reaches through its Control edges. Each return that lacks it is reported as one
 * failure.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every return has a Control edge to the exit.
 */
internal object ReturnStatementConnectedByControlToSentinelExit : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // The traversal is restricted to Control edges, so an edge of another type leading to EXIT
        // does not satisfy the rule.
        graph.types
            .find<ReturnStatement>()
            .filter { SentinelLabel.EXIT_LABEL !in graph.traverseOut(Control::class, it) }
            .forEach { context.failure("Return has no Control edge to ${SentinelLabel.EXIT_LABEL}: $it") }
    }
}
