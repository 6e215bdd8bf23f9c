/*
 * Verification rule that reports one failure for each edge of the graph whose two endpoints are
 * the same node.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * No edge joins a node to itself.
 */
internal object NoSelfLoops : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // nodeU and nodeV compare the two ends without regard to direction, so the test holds for
        // any edge kind.
        graph.edges()
            .filter { graph.incidentNodes(it).let { ends -> ends.nodeU() == ends.nodeV() } }
            .forEach { context.failure("Self loop: $it on ${graph.incidentNodes(it).nodeU()}") }
    }
}
