/*
 * Checks that each expression carries at least one tag whose name starts with op:, and reports
 * every expression that has none.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.getTags

/**
 * Every expression is tagged with its operator.
 */
internal object BoneExpressionHasOperatorTag : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Only the name prefix is tested, so any operator value passes, and so does an expression
        // with several operator tags.
        graph.types
            .find<BoneExpression>()
            .filter { expression -> expression.getTags().none { it.name.startsWith("op:") } }
            .forEach { context.failure("Expression has no operator tag: $it") }
    }
}
