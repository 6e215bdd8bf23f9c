/*
 * Checks the bones graph for expressions whose number of incoming Contains edges from statements
 * is anything other than one, and reports each offender through the rule context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Every expression is contained in exactly one statement.
 */
internal object BoneExpressionContainedInSingleBoneStatement : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // This counts edges rather than testing that one exists, so an orphan expression (count 0)
        // and an expression shared by two statements (count 2) both fail. Every offender is
        // reported, not only the first.
        graph.types
            .find<BoneExpression>()
            .filter { graph.traverseIn(Contains::class, BoneStatement::class, it).count() != 1 }
            .forEach { context.failure("Expression not contained in a single statement: $it") }
    }
}
