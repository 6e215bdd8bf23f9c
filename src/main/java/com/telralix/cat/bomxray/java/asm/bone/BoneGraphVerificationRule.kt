/*
 * Base class for checks over the bones graph. apply fetches the MutableGraph that
 * BoneGraphBuilderTask stored in the task attributes and hands it to verify, which subclasses
 * implement by reporting failures.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A rule that verifies the bones graph of the task attributes.
 */
abstract class BoneGraphVerificationRule : Rule {
    override fun apply(context: RuleContext) {
        verify(context, context.attributes.require(MutableGraph::class))
    }

    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)
}
