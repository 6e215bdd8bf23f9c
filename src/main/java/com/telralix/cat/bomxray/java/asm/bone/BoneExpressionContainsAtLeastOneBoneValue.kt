/*
 * Checks the bones graph for expressions that have operands but no outgoing Contains edge to any
 * value, and reports each offender.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every expression with operands contains a value.
 */
internal object BoneExpressionContainsAtLeastOneBoneValue : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Expressions with an empty operand list are skipped and never fail here; one example is
        // the caught-exception expression, which is built with no operands.
        graph.types
            .find<BoneExpression>()
            .filter { it.values.isNotEmpty() && graph.traverseOut(Contains::class, BoneValue::class, it).none() }
            .forEach { context.failure("Expression contains no value: $it") }
    }
}
