/*
 * Verification rule requiring exactly one BoneMethod node in the graph, joined by an edge to the
 * shared ENTRY sentinel label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * The graph has a single [BoneMethod], connected to the ENTRY sentinel.
 */
internal object MethodSentinelEntryConnectedness : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // singleOrNull gives null both when there is no method and when there are two or more.
        // Both cases fail with null in the message.
        val method = graph.types.find<BoneMethod>().singleOrNull()
        if (method == null || !graph.hasEdgeConnecting(method, SentinelLabel.ENTRY_LABEL)) {
            context.failure("No single BoneMethod connected to SentinelEntry: $method")
        }
    }
}
