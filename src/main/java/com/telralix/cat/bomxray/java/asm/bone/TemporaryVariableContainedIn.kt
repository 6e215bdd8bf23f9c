/*
 * Verification rule on the bone graph that reports each TemporaryVariable with no incoming
 * Contains edge. In other words, every temporary must be held by some containing node.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Every temporary is contained in a statement or expression.
 */
internal object TemporaryVariableContainedIn : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // The traversal walks Contains edges backwards to the containers; none() passes a
        // temporary as soon as one container exists, so having several containers is not an error
        // here.
        graph.types
            .find<TemporaryVariable>()
            .filter { graph.traverseIn(Contains::class, it).none() }
            .forEach { context.failure("Temporary not contained: $it") }
    }
}
