/*
 * Verification rule on the bone graph that requires each SwitchStatement to reach at least one
 * BoneStatement through its outgoing Control edges. A switch with none is reported as a failure.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every switch has a Control edge to a statement.
 */
internal object SwitchStatementsHaveAtLeastOneControlStatementSuccessors : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // distinct() makes several case edges to the same statement count once; with a threshold
        // of 1, only a switch with no statement successor at all fails.
        graph.types
            .find<SwitchStatement>()
            .filter { graph.traverseOut(Control::class, BoneStatement::class, it).distinct().count() < 1 }
            .forEach { context.failure("SwitchStatement with a wrong number of Control successors of type BoneStatement: $it") }
    }
}
