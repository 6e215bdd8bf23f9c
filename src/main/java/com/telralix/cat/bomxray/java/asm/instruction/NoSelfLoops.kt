/*
 * Verification rule reporting each edge of the graph whose source and target are the same node.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object NoSelfLoops : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Every self-loop gives its own failure, and the source is looked up again for the
        // message.
        graph.edges()
            .filter { graph.incidentNodes(it).let { endpoints -> endpoints.source() == endpoints.target() } }
            .forEach { context.failure("Self-loop edge: $it on ${graph.incidentNodes(it).source()}") }
    }
}
