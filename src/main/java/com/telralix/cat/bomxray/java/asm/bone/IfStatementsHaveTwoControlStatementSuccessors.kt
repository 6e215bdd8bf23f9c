/*
 * Reports each if statement whose number of distinct Control successors that are statements is
 * outside one to two. The builder's fall-through and target resolution produces these successors.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every if has Control edges to its fall-through and target statements (one when they are the same).
 */
internal object IfStatementsHaveTwoControlStatementSuccessors : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Two successors occur when the fall-through and the target reach different statements,
        // and one when they coincide. A count of zero or more than two fails.
        graph.types
            .find<IfStatement>()
            .filter { graph.traverseOut(Control::class, BoneStatement::class, it).distinct().count() !in 1..2 }
            .forEach { context.failure("IfStatement with a wrong number of Control successors of type BoneStatement: $it") }
    }
}
